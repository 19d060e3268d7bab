// Product test framework (own code): client of the conditions of an SLA metric.
package com.atlassian.servicedesk.webtest.client.sla;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class TimeMetricDefinitionClient extends RestClient {
    public TimeMetricDefinitionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
