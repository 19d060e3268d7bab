// Product test framework (own code): client of a project's request participant settings.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.participantsettings.ParticipantSettingsResponse;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;

import java.util.Map;

/**
 * Reads and writes a project's two participant flags. Both writes send the same body from request
 * to the path from settingsUrl, e.g. "SD/settings/participants".
 */
public class ParticipantSettingsClient extends RestClient {
    public ParticipantSettingsClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    private static String settingsUrl(String projectKey) {
        return projectKey + "/settings/participants";
    }

    /**
     * The flags are autoboxed, so the map never holds null and ImmutableMap.of cannot throw here.
     * Both flags are always sent, so a caller must pass the current value of the flag it does not
     * mean to change.
     */
    private static Map<String, Boolean> request(boolean manageEnabled, boolean autocompleteEnabled) {
        return ImmutableMap.of("manageEnabled", manageEnabled, "autocompleteEnabled", autocompleteEnabled);
    }

    public Either<ClientResponse, ParticipantSettingsResponse> getParticipantSettings(String projectKey) {
        return getJSON(settingsUrl(projectKey), ParticipantSettingsResponse.class);
    }

    public Either<ClientResponse, ParticipantSettingsResponse> setParticipantSettings(String projectKey, boolean manageEnabled, boolean autocompleteEnabled) {
        // The settings are written with POST, not PUT, and the answer is parsed as a
        // ParticipantSettingsResponse.
        return postJSON(settingsUrl(projectKey), request(manageEnabled, autocompleteEnabled), ParticipantSettingsResponse.class);
    }

    public ErrorCollectionResponse setParticipantSettingsExpectingError(String projectKey, boolean manageEnabled, boolean autocompleteEnabled, int expectedStatus) {
        String url = settingsUrl(projectKey);
        // Same path and body as setParticipantSettings; the answer is expected to carry
        // expectedStatus and is parsed as an error collection.
        return postJSONErrorResult(url, request(manageEnabled, autocompleteEnabled), expectedStatus, ErrorCollectionResponse.class);
    }
}
