// Product test framework (own code): client of the conditions of an SLA metric.
package com.atlassian.servicedesk.webtest.client.sla;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class TimeMetricDefinitionClient extends RestClient {
    public TimeMetricDefinitionClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
