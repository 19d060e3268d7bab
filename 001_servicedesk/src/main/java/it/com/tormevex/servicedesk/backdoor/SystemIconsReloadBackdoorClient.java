/*
 * Asks the server, through the system icons backdoor, to reload its system icons with a bodyless
 * POST to /reload.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class SystemIconsReloadBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/systemicons";

    public SystemIconsReloadBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * Lets callers target a server by its raw base URL when no JIRA environment data is at hand.
     */
    public SystemIconsReloadBackdoorClient(String baseURL)
    {
        super(baseURL, BACKDOOR_PATH);
    }

    public void reload()
    {
        postJSONNoContentNoResponse("/reload");
    }
}
