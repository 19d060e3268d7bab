// Product test framework (own code): client of the participants a customer adds to or removes from a request on the portal.
package com.atlassian.servicedesk.webtest.client.customerportal;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import java.util.Collections;
import java.util.List;

public class PortalParticipantClient extends RestClient {

    public PortalParticipantClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/participants");
    }

    /** Adds the users as participants of the request; fails unless the portal accepts them. */
    public void addParticipantsOnPortal(List<String> usernames, String issueKey) {
        ok(issueKey + "/add", postJSONNoResponse(issueKey + "/add", Collections.singletonMap("participants", usernames)));
    }

    /** Removes the user from the participants of the request; fails unless the portal accepts it. */
    public void removeParticipantsOnPortal(String username, String issueKey) {
        ok(issueKey + "/remove", postJSONNoResponse(issueKey + "/remove",
                Collections.singletonMap("participants", Collections.singletonList(username))));
    }
}
