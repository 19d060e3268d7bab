/*
 * Asks the system icons backdoor to reload its icons by sending an empty POST to /reload.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;

public class SystemIconsReloadBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/systemicons";

    public SystemIconsReloadBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    /**
     * Lets callers target a server by its base URL string when no JIRAEnvironmentData is at hand.
     */
    public SystemIconsReloadBackdoorClient(final String baseURL)
    {
        super(baseURL, BACKDOOR_PATH);
    }

    public void reload()
    {
        postJSONNoContentNoResponse("/reload");
    }
}
