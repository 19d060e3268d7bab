// Product test framework (own code): client of the SLA custom fields.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class SLAFieldClient extends RestClient {
    public SLAFieldClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
