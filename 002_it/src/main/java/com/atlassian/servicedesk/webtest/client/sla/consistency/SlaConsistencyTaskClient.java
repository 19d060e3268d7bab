// Product test framework (own code): client of the SLA consistency task.
package com.atlassian.servicedesk.webtest.client.sla.consistency;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class SlaConsistencyTaskClient extends RestClient {
    public SlaConsistencyTaskClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/sla/consistency");
    }
}
