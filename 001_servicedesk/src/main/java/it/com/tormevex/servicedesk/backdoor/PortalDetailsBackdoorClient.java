/*
 * Looks up a project's portal id by reading the JSON that a backdoor GET returns for the project
 * key.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

public class PortalDetailsBackdoorClient extends BaseBackdoorClient<PortalDetailsBackdoorClient> {

    public PortalDetailsBackdoorClient(final JIRAEnvironmentData env) {
        super(env);
    }

    public String getPortalId(final String projectKey) {
        String portalDetailsRaw = baseBackDoorResource().path("portal-details").path(projectKey).get(String.class);
        // Stays null unless the body parses and holds an "id" string, so a malformed reply yields
        // null rather than an exception.
        String portalReadId = null;
        try {
            JSONObject portalDetailsJSON = new JSONObject(portalDetailsRaw);
            portalReadId = portalDetailsJSON.getString("id");
        } catch (JSONException err) {
            err.getMessage();
        }
        return portalReadId;
    }
}
