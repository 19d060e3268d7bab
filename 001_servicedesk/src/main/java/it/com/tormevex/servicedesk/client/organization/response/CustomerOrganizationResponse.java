// Own model: a customer organization.
package it.com.tormevex.servicedesk.client.organization.response;

/**
 * Jackson bean for an organization; unknown fields are ignored, leaving only id and name.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerOrganizationResponse {
    private Integer id;
    private String name;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
