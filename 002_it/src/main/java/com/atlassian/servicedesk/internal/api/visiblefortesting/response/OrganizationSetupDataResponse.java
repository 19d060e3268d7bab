// Product test framework (own code): a customer organization the backdoor's test data setup created.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationSetupDataResponse {
    private Integer orgId;
    private String name;

    public Integer getOrgId() { return orgId; }
    public String getName() { return name; }

    public void setOrgId(Integer orgId) { this.orgId = orgId; }
    public void setName(String name) { this.name = name; }
}
