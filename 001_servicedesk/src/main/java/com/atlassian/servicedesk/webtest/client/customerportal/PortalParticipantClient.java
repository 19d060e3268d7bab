// Product test framework (own code): client of the participants a customer adds to, removes from or looks up for a request on the portal.
package com.atlassian.servicedesk.webtest.client.customerportal;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.PickerServiceDeskUserValue;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.participants.ValidatedParticipantsResponse;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.uri.UriComponent;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PortalParticipantClient extends RestClient {
    private Option<String> asUser = Option.none();
    private Option<String> withPassword = Option.none();

    public PortalParticipantClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/participants");
    }

    @Override
    public RestClient as(String user, Option<String> password) {
        asUser = Option.option(user);
        withPassword = password;
        return super.as(user, password);
    }

    /** The user this client acts as, none before any is set. */
    public Option<String> getAsUser() { return asUser; }

    /** The password this client sends, none where it sends the user name. */
    public Option<String> getWithPassword() { return withPassword; }

    private static Map<String, List<String>> participants(List<String> usernames) {
        return Collections.singletonMap("participants", usernames);
    }

    /** Adds the users as participants of the request; fails unless the portal accepts them. */
    public void addParticipantsOnPortal(List<String> usernames, String issueKey) {
        ok(issueKey + "/add", postJSONNoResponse(issueKey + "/add", participants(usernames)));
    }

    public ErrorCollectionResponse addParticipantsOnPortalExpectingError(List<String> usernames, String issueKey, int status) {
        return refused(issueKey + "/add", postJSONNoResponse(issueKey + "/add", participants(usernames)), status);
    }

    /** Removes the user from the participants of the request; fails unless the portal accepts it. */
    public void removeParticipantsOnPortal(String username, String issueKey) {
        ok(issueKey + "/remove", postJSONNoResponse(issueKey + "/remove", participants(Collections.singletonList(username))));
    }

    public ErrorCollectionResponse removeParticipantsOnPortalExpectingError(String username, String issueKey, int status) {
        return refused(issueKey + "/remove",
                postJSONNoResponse(issueKey + "/remove", participants(Collections.singletonList(username))), status);
    }

    /** Sorts the given emails or user names into those the request may and may not take as participants. */
    public Either<ClientResponse, ValidatedParticipantsResponse> validateParticipantEmails(List<String> emails, String issueKey) {
        return postJSON(issueKey + "/validate", participants(emails), ValidatedParticipantsResponse.class);
    }

    public ErrorCollectionResponse validateParticipantsEmailsExpectingError(List<String> emails, String issueKey, int status) {
        return refused(issueKey + "/validate", postJSON(issueKey + "/validate", participants(emails), String.class), status);
    }

    /** The users the participant picker offers for the query. */
    public Either<ClientResponse, List<PickerServiceDeskUserValue>> searchForParticipants(String issueKey, String query) {
        return getJSON(issueKey + "/search?query=" + UriComponent.encode(query, UriComponent.Type.QUERY_PARAM), new GenericType<List<PickerServiceDeskUserValue>>() {});
    }

    public ErrorCollectionResponse searchForParticipantsExpectingError(String issueKey, String query, int status) {
        return refused(issueKey + "/search", getJSON(issueKey + "/search?query=" + UriComponent.encode(query, UriComponent.Type.QUERY_PARAM), String.class), status);
    }

    private static ErrorCollectionResponse refused(String urlPath, Either<ClientResponse, ?> result, int status) {
        return expectError(urlPath, result.left().getOrThrow(
                () -> new IllegalStateException("Expected status " + status + " from '" + urlPath + "' but the call succeeded")),
                status, ErrorCollectionResponse.class);
    }
}
