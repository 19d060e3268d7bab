// Product test framework (own code): client of inviting agents to a project.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.InviteTeamRequest;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class InviteTeamClient extends RestClient {
    public InviteTeamClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String inviteUrl(String projectKey) {
        return projectKey + "/invite-team";
    }

    public void inviteTeam(String projectKey, InviteTeamRequest request) {
        ok(inviteUrl(projectKey), inviteTeamThenReturnStatusCode(projectKey, request));
    }

    /** Left holds the answer when the server refuses the invitation. */
    public Either<ClientResponse, Unit> inviteTeamThenReturnStatusCode(String projectKey, InviteTeamRequest request) {
        return postJSONNoResponse(inviteUrl(projectKey), request);
    }
}
