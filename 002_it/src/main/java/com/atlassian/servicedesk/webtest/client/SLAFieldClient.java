// Product test framework (own code): client of the SLA custom fields.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class SLAFieldClient extends RestClient {
    public SLAFieldClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }
}
