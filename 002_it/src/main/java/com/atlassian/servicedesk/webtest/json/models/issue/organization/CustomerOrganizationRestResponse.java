// Product test framework (own code): a customer organization as an issue's organizations field holds it.
package com.atlassian.servicedesk.webtest.json.models.issue.organization;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerOrganizationRestResponse {
    private Integer id;
    private String name;
    @JsonProperty("_links")
    private Map<String, String> links;

    public CustomerOrganizationRestResponse() {
    }

    public CustomerOrganizationRestResponse(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The type a list of these reads as from JSON. */
    public static TypeReference<List<CustomerOrganizationRestResponse>> TYPE_REFERENCE_FOR_LIST() {
        return new TypeReference<List<CustomerOrganizationRestResponse>>() {
        };
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public Map<String, String> getLinks() { return links; }

    public void setId(Integer id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setLinks(Map<String, String> links) { this.links = links; }

    /** The same organization without its links, to compare with one built from id and name. */
    public CustomerOrganizationRestResponse withoutLink() {
        return new CustomerOrganizationRestResponse(id, name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomerOrganizationRestResponse
                && Objects.equals(id, ((CustomerOrganizationRestResponse) other).id)
                && Objects.equals(name, ((CustomerOrganizationRestResponse) other).name)
                && Objects.equals(links, ((CustomerOrganizationRestResponse) other).links);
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
