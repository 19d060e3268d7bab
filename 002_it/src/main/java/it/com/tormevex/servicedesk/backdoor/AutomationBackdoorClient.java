/*
 * Sends admin POST requests with no body to the automation backdoor to turn forced synchronisation
 * on or off. forceSynch and unForceSynch differ only in the true or false path segment, which the
 * helpers below build relative to the backdoor root.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

public class AutomationBackdoorClient {

    private static final String BACKDOOR_PATH = "/rest/servicedesk/automation/backdoor/1";

    private final RestClient automationBackdoorClient;

    public AutomationBackdoorClient(JIRAEnvironmentData env) {
        this.automationBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
        automationBackdoorClient.asAdmin();
    }

    public void forceSynch() {
        automationBackdoorClient.postJSONNoContentNoResponse(forceSynchUrl());
    }

    public void unForceSynch() {
        automationBackdoorClient.postJSONNoContentNoResponse(unForceSynchUrl());
    }

    private String forceSynchUrl() {
        return "/force-synch/true";
    }

    private String unForceSynchUrl() {
        return "/force-synch/false";
    }

}
