// Own model: a request type as the customer portal model lists it.
package it.com.tormevex.servicedesk.client.customer;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class PortalRequestTypeResponse {
    private Integer id;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
}
