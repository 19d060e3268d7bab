// Own model: the customer portal's request creation model.
package it.com.tormevex.servicedesk.client.customer;

/**
 * A Jackson bean; unknown fields are ignored, so only id and name are kept, each null when
 * missing.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class RequestCreateModelResponse {
    private Long id;
    private String name;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
