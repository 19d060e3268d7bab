// Product test framework (own code): client of the service desk's async upgrade tasks.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class AsyncUpgradeTaskClient extends RestClient {
    public AsyncUpgradeTaskClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/asyncupgrade");
    }
}
