package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

/**
 * Checks the health of the Service Desk health check.
 */
public class HealthBackdoorClient extends RestClient {
    public HealthBackdoorClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/always/1/health");
    }

    /**
     * @return <code>TRUE</code> is Service Desk started ok, <code>FALSE</code> otherwise.
     */
    public boolean isPluginStartedOk() {
        // Only success matters here. The body returned by startedOk is ignored, so any successful
        // response counts as started.
        return getString("startedOk").isRight();
    }
}
