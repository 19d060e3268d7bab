// Product test framework (own code): client of the service desk's version information.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class ServiceDeskInfoClient extends RestClient {
    public ServiceDeskInfoClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/info");
    }
}
