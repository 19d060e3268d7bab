// Product test framework (own code): client of the customer portal's page models.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class CustomerModelClientImpl extends RestClient {
    public CustomerModelClientImpl(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/customer/models");
    }
}
