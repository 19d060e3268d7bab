// Product test framework (own code): backdoor for the customer organizations that tests create.
package com.atlassian.servicedesk.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;
import it.com.tormevex.servicedesk.backdoor.BaseBackdoorClient;

import java.util.Set;

public class OrganizationSetupBackdoorClient extends BaseBackdoorClient<OrganizationSetupBackdoorClient> {
    public OrganizationSetupBackdoorClient(JIRAEnvironmentData env) {
        super(env);
    }

    private WebResource organizations() {
        // Both cleanups and getCustomFieldId go to testsetup/organisation under the backdoor's
        // base resource.
        return baseBackDoorResource().path("testsetup").path("organisation");
    }

    public void cleanUpOrganizations(Set<Integer> organizationIds) {
        // Posts the id set as a JSON body; cleanUpOrganizationsByName does the same with a set of
        // names.
        organizations().path("cleanup").type("application/json").post(organizationIds);
    }

    public void cleanUpOrganizationsByName(Set<String> organizationNames) {
        organizations().path("cleanupbyname").type("application/json").post(organizationNames);
    }

    public String getCustomFieldId() {
        // A plain GET whose response body is returned as the id string.
        return organizations().path("customfield").get(String.class);
    }
}
