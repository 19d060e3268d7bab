// Own client: a project's notification settings (whether the default notifications are sent).
package it.com.tormevex.servicedesk.client.outgoingemail;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

public class ProjectNotificationSettingsClient extends RestClient {
    /**
     * Hands RestClient the instance's base URL in external form together with the project-settings
     * resource path.
     */
    public ProjectNotificationSettingsClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), "/rest/servicedesk/notifications/1/project-settings");
    }

    public Either<ClientResponse, Unit> setEnableDefaultNotifications(long projectId, boolean enabled) {
        // For project 10 and true, this hands putJSONWithNoContent the path
        // "/10/default-notifications" and the map {enabled=true}. The result is either the
        // ClientResponse or Unit, as that method decides.
        return putJSONWithNoContent("/" + projectId + "/default-notifications", ImmutableMap.of("enabled", enabled));
    }
}
