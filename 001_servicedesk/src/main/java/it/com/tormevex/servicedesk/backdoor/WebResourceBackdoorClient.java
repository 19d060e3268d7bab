/*
 * Fetches the relative link of a named web resource within a module by querying the backdoor with
 * GET and returning the response body as text.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.WebResource;

public class WebResourceBackdoorClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1";
    /**
     * Held by composition instead of inheritance; the class uses only its resource builder.
     */
    private final RestClient webResourceBackdoorClient;
    private static final String WR_PATH = "webresource/getWebResourceRelativeLink";


    public WebResourceBackdoorClient(JIRAEnvironmentData environmentData)
    {
        webResourceBackdoorClient = new RestClient(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public String getWebResourceUrl(String moduleName, String resourceName)
    {
        // Both names are concatenated into the query string as is, giving
        // webresource/getWebResourceRelativeLink?moduleName=a&resourceName=b.
        WebResource rs = webResourceBackdoorClient.resource(WR_PATH + "?moduleName=" + moduleName + "&resourceName=" + resourceName);
        return rs.get(String.class);
    }
}
