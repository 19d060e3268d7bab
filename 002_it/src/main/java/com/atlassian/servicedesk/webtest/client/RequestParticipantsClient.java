// Product test framework (own code): client of the participants of a request.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestParticipantsClient extends RestClient {
    public RequestParticipantsClient(JIRAEnvironmentData env) {
        this(env.getBaseUrl());
    }

    protected RequestParticipantsClient(URL baseUrl) {
        super(baseUrl.toExternalForm(), "/rest/servicedesk/1/servicedesk/request");
    }

    public Either<ClientResponse, Unit> setRequestParticipants(List<String> usernames, String issueKey) {
        return putJSONWithNoContent(issueKey + "/participants", Collections.singletonMap("participants", usernames));
    }

    /** The usernames of the request's participants, in the shape setRequestParticipants sends them. */
    public List<String> getRequestParticipants(String issueKey) {
        return getJSONOKResult(issueKey + "/participants", new GenericType<Map<String, List<String>>>() {}).get("participants");
    }
}
