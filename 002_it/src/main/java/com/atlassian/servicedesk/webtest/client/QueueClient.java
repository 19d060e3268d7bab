// Product test framework (own code): client of a project's queues.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class QueueClient extends RestClient {
    public QueueClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
