// Own model: an active approval of a request.
package it.com.tormevex.servicedesk.client.approvals.response;

/**
 * A Jackson bean with setters; unknown fields are ignored, so only id and name are kept, each null
 * if absent.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ApprovalResponse {
    private Integer id;
    private String name;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
