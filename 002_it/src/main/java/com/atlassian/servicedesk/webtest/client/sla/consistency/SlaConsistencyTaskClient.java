// Product test framework (own code): client of the SLA consistency task: a project's consistency data, queueing it for an update, waiting until it is up to date.
package com.atlassian.servicedesk.webtest.client.sla.consistency;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.sla.consistency.SlaConsistencyDataResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.consistency.SlaConsistencyDebugResponse;

public class SlaConsistencyTaskClient extends RestClient {
    private static final long WAIT_MILLIS = 60_000;
    private static final long POLL_MILLIS = 500;

    public SlaConsistencyTaskClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/sla/consistency");
    }

    public SlaConsistencyDataResponse getConsistencyData(String projectKey) {
        return getJSONOKResult(projectKey, SlaConsistencyDataResponse.class);
    }

    public SlaConsistencyDebugResponse getDebugConsistencyData(String projectKey) {
        return getJSONOKResult(projectKey + "/debug", SlaConsistencyDebugResponse.class);
    }

    /** Queues the project's service desk for the consistency task to update its SLA values. */
    public void queueServiceDesk(String projectKey) {
        String url = projectKey + "/queue";
        ok(url, postJSONNoContentNoResponse(url));
    }

    /** Polls the project's consistency data until it is up to date and not updating; fails after a minute. */
    public void waitUntilConsistencyOk(String projectKey) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        SlaConsistencyDataResponse data = getConsistencyData(projectKey);
        while (!data.isUpToDate() || data.isUpdating()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("SLA values of " + projectKey + " still not consistent after " + WAIT_MILLIS + " ms: "
                        + data.getOutdatedIssueCount() + " of " + data.getTotalIssueCount() + " issues outdated");
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for SLA consistency of " + projectKey, e);
            }
            data = getConsistencyData(projectKey);
        }
    }
}
