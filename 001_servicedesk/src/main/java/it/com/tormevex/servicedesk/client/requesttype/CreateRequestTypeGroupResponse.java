// Own model: the request type group a project admin created.
package it.com.tormevex.servicedesk.client.requesttype;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class CreateRequestTypeGroupResponse {
    private Integer id;
    private String name;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
