/*
 * Drives the outsider-share REST call for an issue in tests by sending a username as JSON to a
 * path built from the issue key under the participants base path. A caller first picks credentials
 * with asUser. It then calls share for the raw outcome, shareWithExpectedErrorResponse to parse an
 * error body at a given status, or shareWithExpectedError to check that a status code came back.
 */
package it.com.tormevex.servicedesk.client.outsider;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectShareParticipantResourceClient extends RestClient {
    private static final String REST_PATH = "/rest/servicedesk/1/servicedesk/participants";
    private static final Logger log = LoggerFactory.getLogger(ProjectShareParticipantResourceClient.class);

    public ProjectShareParticipantResourceClient(JIRAEnvironmentData jiraEnvironmentData) {
        // The environment's base URL and the fixed REST path go to the parent, so method paths
        // here are relative, e.g. issueKey plus /outsider/share.
        super(jiraEnvironmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }

    @Override
    public ProjectShareParticipantResourceClient asUser(final UserResponse user) {
        super.as(user.getUsername(), Option.some(user.getPassword()));
        return this;
    }

    public Either<ClientResponse, Unit> share(String issueKey, ShareOutsiderParticipantsRequest shareOutsiderParticipantsRequest) {
        return putJSONWithNoContent(issueKey + "/outsider/share", shareOutsiderParticipantsRequest);
    }

    public ErrorCollectionResponse shareWithExpectedErrorResponse(String issueKey, ShareOutsiderParticipantsRequest shareOutsiderParticipantsRequest, int expectedStatus) {
        return putJSONErrorResult(issueKey + "/outsider/share", shareOutsiderParticipantsRequest, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * Passes only when the call returns a Left response with expectedCode. With expectedCode 403,
     * a Left of 403 returns quietly and a Left of 400 logs and throws with the body. A Right
     * throws because no error status arrived.
     */
    public void shareWithExpectedError(String issueKey, ShareOutsiderParticipantsRequest shareOutsiderParticipantsRequest, int expectedCode) {
        Either<ClientResponse, Unit> response = putJSONWithNoContent(issueKey + "/outsider/share", shareOutsiderParticipantsRequest);

        if (response.isLeft()) {
            ClientResponse clientResponse = response.left().get();
            if (clientResponse.getStatus() == expectedCode) {
                return;
            } else {
                String body = clientResponse.getEntity(String.class);
                String errorMessage = "Expected code " + expectedCode + " but received " + clientResponse.getStatus() +
                        ". Body:\n" + body;

                log.warn(errorMessage);
                throw new IllegalStateException(errorMessage);
            }
        } else {
            throw new IllegalStateException("Expected code " + expectedCode + " but was not received");
        }
    }
}
