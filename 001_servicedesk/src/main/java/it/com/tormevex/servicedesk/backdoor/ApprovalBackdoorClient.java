/*
 * Builds one RestAssured request per call against the approvals backdoor and hands back the
 * response for the caller to assert on; only the environment is held, so no request state carries
 * between calls.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.ValidatableResponse;

import it.com.tormevex.servicedesk.util.RestAssuredClient;

public class ApprovalBackdoorClient {
    private static final String REST_PATH = "/rest/backdoor/1/approvals/";

    private final JIRAEnvironmentData jiraEnvironmentData;

    public ApprovalBackdoorClient(JIRAEnvironmentData environmentData) {
        this.jiraEnvironmentData = environmentData;
    }

    /**
     * The user is passed to RestAssuredClient.given and also named in the path, e.g. user agent1
     * and approval 7 give .../approvals/finalDecision/agent1/7; the response is logged only when a
     * later validation fails.
     */
    public ValidatableResponse givenGetFinalDecisionEndPoint(UserFixture user, int approvalId) {
        return RestAssuredClient.given(user.get(), jiraEnvironmentData.getBaseUrl().toExternalForm())
                .contentType("application/json")
                .accept(ContentType.JSON)
                .when()
                .get(REST_PATH + "finalDecision/" + user.get().getUsername() + "/" + approvalId)
                .then()
                .log().ifValidationFails();
    }
}
