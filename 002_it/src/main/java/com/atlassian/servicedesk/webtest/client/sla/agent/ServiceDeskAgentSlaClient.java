// Product test framework (own code): client of a project's SLA metrics.
package com.atlassian.servicedesk.webtest.client.sla.agent;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class ServiceDeskAgentSlaClient extends RestClient {
    public ServiceDeskAgentSlaClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
