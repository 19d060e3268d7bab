/*
 * Test client that reads and switches the global setting for dismissing all misconfiguration
 * warnings through the admin settings REST path.
 */
package it.com.tormevex.servicedesk.client.settings;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;

import java.util.function.Function;

public class GlobalMisconfigurationSettingsResourceClient extends RestClient
{
    private static final String REST_PATH = "/rest/servicedesk/1/admin/settings/misconfiguration";

    public GlobalMisconfigurationSettingsResourceClient(final JIRAEnvironmentData jiraEnvironmentData)
    {
        super(jiraEnvironmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }


    public boolean isDismissAllWarningsEnabled()
    {
        // A failed read is turned into a RuntimeException carrying the response body text; a
        // success yields the boolean unchanged.
        return getBoolean("/dismiss-all-warnings").fold(clientResponse -> {
            throw new RuntimeException("Error when GETing JSON for whether dismiss all warning is enabled or not : " + clientResponse.getEntity(String.class));
        }, Function.identity());
    }

    public void setDismissAllWarningsEnabled(boolean enabled) {
        // The flag only chooses between the enable and disable sub-paths; no body is sent.
        if (enabled) {
            putJSONNoEntityWithNoContent("/dismiss-all-warnings/enable");
        } else {
            putJSONNoEntityWithNoContent("/dismiss-all-warnings/disable");
        }
    }

    /**
     * Sends the same enable or disable PUT but expects the given error status and reads the body
     * as an error collection.
     */
    public ErrorCollectionResponse setDismissAllWarningsEnabledExpectingError(boolean enabled, int statusCode) {
        if (enabled) {
            return putJSONNoEntityWithNoContentErrorResult("/dismiss-all-warnings/enable", statusCode, ErrorCollectionResponse.class);
        } else {
            return putJSONNoEntityWithNoContentErrorResult("/dismiss-all-warnings/disable", statusCode, ErrorCollectionResponse.class);
        }
    }
}
