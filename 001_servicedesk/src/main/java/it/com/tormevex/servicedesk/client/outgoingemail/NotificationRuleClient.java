// Own client: the notification rules of a project (read one, update its configuration and enabled flag).
package it.com.tormevex.servicedesk.client.outgoingemail;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;
import it.com.tormevex.servicedesk.client.outgoingemail.request.NotificationRuleRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.NotificationRuleResponse;

public class NotificationRuleClient extends RestClient {
    public NotificationRuleClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), "/rest/servicedesk/notifications/1");
    }

    private static String rulePath(String projectKey, long ruleSetId) {
        return "/project/" + projectKey + "/rules/" + ruleSetId;
    }

    public Either<ClientResponse, NotificationRuleResponse> getRule(String projectKey, long ruleSetId) {
        return getJSON(rulePath(projectKey, ruleSetId), NotificationRuleResponse.class);
    }

    public Either<ClientResponse, Unit> updateRule(String projectKey, long ruleSetId, NotificationRuleRequest request) {
        return putJSONWithNoContent(rulePath(projectKey, ruleSetId), request);
    }
}
