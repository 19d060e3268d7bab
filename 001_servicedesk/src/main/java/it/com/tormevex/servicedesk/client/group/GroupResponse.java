// Own model: a request type group of a portal.
package it.com.tormevex.servicedesk.client.group;

/**
 * Unknown properties are ignored, and all three values are wrapper types that stay null when the
 * server omits them.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class GroupResponse {
    private Integer id;
    private String name;
    /**
     * Position of the group within the portal's group list.
     */
    private Integer order;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getOrder() { return order; }
    public void setOrder(Integer order) { this.order = order; }
}
