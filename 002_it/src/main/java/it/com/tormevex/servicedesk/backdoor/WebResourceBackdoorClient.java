/*
 * Looks up the relative link of a web resource through the backdoor webresource endpoint and
 * returns the response body as a string.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.WebResource;

public class WebResourceBackdoorClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1";

    private final RestClient webResourceBackdoorClient;

    private static final String WR_PATH = "webresource/getWebResourceRelativeLink";

    public WebResourceBackdoorClient(final JIRAEnvironmentData env)
    {
        webResourceBackdoorClient = new RestClient(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public String getWebResourceUrl(String moduleName, String resourceName) {
        // Names are concatenated into the query as given, e.g. module m and resource r give
        // webresource/getWebResourceRelativeLink?moduleName=m&resourceName=r.
        WebResource rs = webResourceBackdoorClient.resource(WR_PATH +
                "?moduleName=" + moduleName +
                "&resourceName=" + resourceName);
        // Returns the body directly, with no Either wrapping.
        return rs.get(String.class);
    }
}
