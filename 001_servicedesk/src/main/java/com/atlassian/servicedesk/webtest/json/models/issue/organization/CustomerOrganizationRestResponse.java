// Product test framework (own code): an organization as the issue's organization field holds it, with its links.
package com.atlassian.servicedesk.webtest.json.models.issue.organization;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerOrganizationRestResponse {
    private Integer id;
    private String name;
    @JsonProperty("_links")
    private Map<String, Object> links;

    public CustomerOrganizationRestResponse() {
    }

    public CustomerOrganizationRestResponse(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Reads the field's list of organizations. */
    public static TypeReference<List<CustomerOrganizationRestResponse>> TYPE_REFERENCE_FOR_LIST() {
        return new TypeReference<List<CustomerOrganizationRestResponse>>() {};
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The same organization without its links, to compare with one built from an id and a name. */
    public CustomerOrganizationRestResponse withoutLink() {
        return new CustomerOrganizationRestResponse(id, name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerOrganizationRestResponse)) {
            return false;
        }
        CustomerOrganizationRestResponse other = (CustomerOrganizationRestResponse) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects.equals(links, other.links);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, links);
    }

    @Override
    public String toString() {
        return "CustomerOrganization(" + id + ", " + name + ")";
    }
}
