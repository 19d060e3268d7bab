/*
 * Adds a field to a screen through a backdoor PUT under /rest/backdoor/1/screens, using a held
 * RestClient.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class ScreensBackdoorClient {
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/screens";
    private final RestClient screensClient;

    public ScreensBackdoorClient(JIRAEnvironmentData env) {
        screensClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void addFieldToScreen(long screenId, String fieldId) {
        // An empty path targets the base resource itself. The ids go as query parameters, with
        // screenId turned to text by string concatenation, so 10000 becomes "10000".
        screensClient.resource("").
                queryParam("screenId", "" + screenId).
                queryParam("fieldId", "" + fieldId).
                put();
    }

}
