// Product test framework (own code): client of the customer portal's page models.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class CustomerModelClientImpl extends RestClient {
    public CustomerModelClientImpl(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/models");
    }
}
