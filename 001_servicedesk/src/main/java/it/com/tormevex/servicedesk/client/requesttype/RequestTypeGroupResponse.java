// Own model: a request type group as the portal lists it.
package it.com.tormevex.servicedesk.client.requesttype;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeGroupResponse {
    private Integer id;
    private String name;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
