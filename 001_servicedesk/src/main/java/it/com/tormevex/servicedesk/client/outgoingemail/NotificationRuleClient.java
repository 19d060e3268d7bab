// Own client: one notification rule of a project (read, and update its configuration and enabled state).
package it.com.tormevex.servicedesk.client.outgoingemail;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.outgoingemail.request.NotificationRuleRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.NotificationRuleResponse;

/**
 * Client for one notification rule. Both calls reach the rule through the same project-key and
 * rule-set path.
 */
public class NotificationRuleClient extends RestClient {
    /**
     * Root of the notification rule resource. Every request path built below is appended to it.
     */
    private static final String REST_PATH = "/rest/servicedesk/notifications/1/rule";

    public NotificationRuleClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * GETs the rule and parses it. The result holds either the raw ClientResponse or the parsed
     * rule, as getJSON decides.
     */
    public Either<ClientResponse, NotificationRuleResponse> getRule(String projectKey, long ruleSetId) {
        return getJSON(rulePath(projectKey, ruleSetId), NotificationRuleResponse.class);
    }

    /**
     * PUTs the request as JSON and expects no response body, so the parsed side of the result is
     * just Unit.
     */
    public Either<ClientResponse, Unit> updateRule(String projectKey, long ruleSetId, NotificationRuleRequest request) {
        return putJSONWithNoContent(rulePath(projectKey, ruleSetId), request);
    }

    /**
     * Project "SD" with rule set 12 gives "/SD/12". The key is concatenated as given.
     */
    private static String rulePath(String projectKey, long ruleSetId) {
        return "/" + projectKey + "/" + ruleSetId;
    }
}
