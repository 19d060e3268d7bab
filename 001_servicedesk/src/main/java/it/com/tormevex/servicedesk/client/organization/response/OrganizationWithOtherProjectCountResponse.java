// Own model: an organization found for inviting, with the number of other projects it is in.
package it.com.tormevex.servicedesk.client.organization.response;

/**
 * Organization entry with its count of other projects. Equality covers all three values so a
 * parsed entry can be compared with an expected one.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationWithOtherProjectCountResponse {
    private Integer id;
    private String name;
    private Integer otherProjectCount;

    /**
     * No-argument constructor needed by Jackson before it calls the setters.
     */
    public OrganizationWithOtherProjectCountResponse() {
    }

    /**
     * Builds the expected entry a test compares against a parsed one.
     */
    public OrganizationWithOtherProjectCountResponse(Integer id, String name, Integer otherProjectCount) {
        this.id = id;
        this.name = name;
        this.otherProjectCount = otherProjectCount;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getOtherProjectCount() { return otherProjectCount; }
    public void setOtherProjectCount(Integer otherProjectCount) { this.otherProjectCount = otherProjectCount; }

    /**
     * All three fields must match. For example, (5, "Org A", 2) is not equal to (5, "Org A", 3),
     * so an expected value must also carry the right project count.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrganizationWithOtherProjectCountResponse)) return false;
        OrganizationWithOtherProjectCountResponse other = (OrganizationWithOtherProjectCountResponse) o;
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(name, other.name)
                && java.util.Objects.equals(otherProjectCount, other.otherProjectCount);
    }

    /**
     * Hashes the same three fields equals compares, keeping hashed collections consistent with
     * equality.
     */
    @Override
    public int hashCode() { return java.util.Objects.hash(id, name, otherProjectCount); }
}
