// Own model: an organization found for inviting, with the number of other projects it is in.
package it.com.tormevex.servicedesk.client.organization.response;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationWithOtherProjectCountResponse {
    private Integer id;
    private String name;
    private Integer otherProjectCount;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getOtherProjectCount() { return otherProjectCount; }
    public void setOtherProjectCount(Integer otherProjectCount) { this.otherProjectCount = otherProjectCount; }
}
