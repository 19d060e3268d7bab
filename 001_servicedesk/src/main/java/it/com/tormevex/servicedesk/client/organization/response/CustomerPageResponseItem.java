// Own model: one member on an organization's page.
package it.com.tormevex.servicedesk.client.organization.response;

/**
 * Jackson bean for a member row; unknown fields are ignored, so only name and email remain.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerPageResponseItem {
    private String name;
    private String email;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
