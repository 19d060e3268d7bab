/*
 * Adds a field to a screen with a PUT on the screens backdoor root that carries screenId and
 * fieldId as query parameters, e.g. screenId 10000 and fieldId summary.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class ScreensBackdoorClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/screens";

    private final RestClient screensClient;

    public ScreensBackdoorClient(final JIRAEnvironmentData env)
    {
        screensClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public void addFieldToScreen(long screenId, String fieldId) {
        // The empty path targets the backdoor root itself, and the response is not read.
        screensClient.resource("")
                .queryParam("screenId", "" + screenId)
                .queryParam("fieldId", "" + fieldId)
                .put();
    }
}
