/*
 * Client for the backdoor REST path on the JIRA instance under test, whose base address comes from
 * the environment's base URL converted to a string.
 */
package it.com.tormevex.servicedesk.client.approvals;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import it.com.tormevex.servicedesk.backdoor.RestClient;

public class ApprovalCustomFieldClient extends RestClient {
    private static String REST_PATH = "/rest/backdoor/1";

    public ApprovalCustomFieldClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public void loadModules() {
        // Issues a PUT to the approvals custom-field path with an empty string argument, expecting
        // a String result.
        putJSON("/approvals/customfield", "", String.class);
    }
}
