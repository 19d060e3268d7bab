// Product test framework (own code): client of the service desk's async upgrade tasks.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.asyncUpgradeTask.AsyncUpgradeTasksHistoryResponse;

/**
 * Triggers the service desk's async upgrade tasks, either all at once or one by class name, and
 * reads their execution history.
 */
public class AsyncUpgradeTaskClient extends RestClient {
    public AsyncUpgradeTaskClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/asyncupgrade");
    }

    public void runAllAsyncUpgradeTasks() {
        // left() projects onto the failure side. forEach runs only when the call returned a Left,
        // and it then throws with that response's HTTP status, so a success returns silently.
        postJSONNoContentNoResponse("run").left().forEach(error -> {
            throw new IllegalStateException("Async upgrade tasks failed with status " + error.getStatus());
        });
    }

    public void runAllAsyncUpgradeTasksIgnoreErrors() {
        // The result is discarded, so a failed request does not throw here; the ignoreErrors=true
        // query is passed to the server.
        postJSONNoContentNoResponse("run?ignoreErrors=true");
    }

    public void runIndependentUpgradeTaskByClassName(String className) {
        // The class name goes into the path unchanged, e.g. "run/independent/MyTask".
        postJSONNoContentNoResponse("run/independent/" + className).left().forEach(error -> {
            throw new IllegalStateException("Async upgrade task " + className + " failed with status " + error.getStatus());
        });
    }

    /** Every recorded start and finish of the async upgrade tasks. */
    public AsyncUpgradeTasksHistoryResponse getAsyncUpgradeTasksExecutionsHistory() {
        return getJSONOKResult("history", AsyncUpgradeTasksHistoryResponse.class);
    }
}
