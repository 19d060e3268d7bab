// Product test framework (own code): the request participants client for callers that give the user with each call.
package com.atlassian.servicedesk.webtest.client;

import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import java.net.URL;
import java.util.List;

public class RequestParticipantsClientWrapper extends RequestParticipantsClient {
    public RequestParticipantsClientWrapper(URL baseUrl) {
        super(baseUrl);
    }

    public Either<ClientResponse, Unit> setRequestParticipantsJava(String user, String password, List<String> usernames, String issueKey) {
        as(user, Option.some(password));
        return setRequestParticipants(usernames, issueKey);
    }
}
