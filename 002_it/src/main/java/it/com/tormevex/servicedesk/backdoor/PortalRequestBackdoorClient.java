/*
 * Adds nothing to the portal web client wrapper beyond building it from the test environment's
 * base URL.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClientWrapper;

public class PortalRequestBackdoorClient extends ServiceDeskWebClientWrapper {

    public PortalRequestBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl());
    }
}
