// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

/** Issue link types: rest/api/2/issueLinkType. */
public class IssueLinkTypeClient extends RestApiClient<IssueLinkTypeClient> {
    public IssueLinkTypeClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public IssueLinkTypes getIssueLinkTypes() {
        return json(createResource().path("issueLinkType")).get(IssueLinkTypes.class);
    }

    public Response<Void> deleteIssueLinkType(String issueLinkTypeId) {
        return toResponse(createResource().path("issueLinkType").path(issueLinkTypeId).delete(ClientResponse.class), Void.class);
    }
}
