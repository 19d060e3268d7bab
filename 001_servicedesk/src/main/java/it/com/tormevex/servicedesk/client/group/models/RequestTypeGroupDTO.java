// Own model: a request type group changed by a bulk update or undo.
package it.com.tormevex.servicedesk.client.group.models;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTypeGroupDTO {
    private Integer id;
    private String name;
    private Integer order;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getOrder() { return order; }
    public void setOrder(Integer order) { this.order = order; }
}
