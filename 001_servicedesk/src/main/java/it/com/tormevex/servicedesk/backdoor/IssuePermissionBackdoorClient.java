/*
 * Asks the server whether a user can view an issue in the agent view or the customer view,
 * returning the answer as a boolean.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuePermissionBackdoorClient extends RestClient {

    private static final Logger logger = LoggerFactory.getLogger(IssuePermissionBackdoorClient.class);

    public IssuePermissionBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1/servicedesk/issue/permissions");
    }

    public boolean canViewIssueInAgentView(String username, String issueKey) {
        // The arguments fill the path in order, e.g. user1 and KEY-1 give
        // agentview/user1/KEY-1/canview.
        return getBooleanFrom(String.format("agentview/%s/%s/canview", username, issueKey));
    }

    public boolean canViewIssueInCustomerView(String username, String issueKey) {
        return getBooleanFrom(String.format("customerview/%s/%s/canview", username, issueKey));
    }

    /**
     * Instead of returning a quiet false, any error is logged and rethrown as a RuntimeException
     * naming the resource, so a false never hides a failed request.
     */
    private boolean getBooleanFrom(final String resource) {
        return getBoolean(resource).fold(error -> {
            logger.error("Received error response\n : {}", error.getEntity(String.class));
            throw new RuntimeException("Error accessing " + resource);
        }, Function.identity());
    }
}
