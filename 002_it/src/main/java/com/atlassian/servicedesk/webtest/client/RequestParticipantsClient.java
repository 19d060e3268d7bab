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
    private static final String REQUEST_PARTICIPANTS_FIELD_NAME = "Request participants";

    private final URL baseUrl;

    public RequestParticipantsClient(JIRAEnvironmentData env) {
        this(env.getBaseUrl());
    }

    protected RequestParticipantsClient(URL baseUrl) {
        super(baseUrl.toExternalForm(), "/rest/servicedesk/1/servicedesk/request");
        this.baseUrl = baseUrl;
    }

    /** The id of the request participants custom field (e.g. customfield_10100), read from the field list as admin. */
    public String getRequestParticipantsFieldIdAsAdmin() {
        List<Map<String, Object>> fields = new RestClient(baseUrl.toExternalForm(), "/rest/api/2").asAdmin()
                .getJSONOKResult("/field", new GenericType<List<Map<String, Object>>>() {});
        return fields.stream()
                .filter(field -> REQUEST_PARTICIPANTS_FIELD_NAME.equals(field.get("name")))
                .map(field -> (String) field.get("id"))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No field named " + REQUEST_PARTICIPANTS_FIELD_NAME));
    }

    public Either<ClientResponse, Unit> setRequestParticipants(List<String> usernames, String issueKey) {
        return putJSONWithNoContent(issueKey + "/participants", Collections.singletonMap("participants", usernames));
    }

    /** The usernames of the request's participants, in the shape setRequestParticipants sends them. */
    public List<String> getRequestParticipants(String issueKey) {
        return getJSONOKResult(issueKey + "/participants", new GenericType<Map<String, List<String>>>() {}).get("participants");
    }
}
