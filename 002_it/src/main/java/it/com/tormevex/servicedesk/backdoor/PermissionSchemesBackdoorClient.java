/*
 * Calls a backdoor endpoint that removes the customerportalonly security type from one permission
 * in a given permission scheme. The request is a GET to
 * rest/backdoor/1/permissionSchemes/entity/customerportalonly/remove, with the permission key and
 * scheme id as query parameters. The response body is read as a string and then discarded.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;

public class PermissionSchemesBackdoorClient extends RestApiClient<PermissionSchemesBackdoorClient> {

    public PermissionSchemesBackdoorClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void removeSecurityTypeFromPermissionScheme(ProjectPermissionKey permissionKey, long schemeId) {
        resourceRoot(getEnvironmentData().getBaseUrl().toExternalForm())
                .path("rest")
                .path("backdoor")
                .path("1")
                .path("permissionSchemes")
                .path("entity")
                .path("customerportalonly")
                .path("remove")
                .queryParam("permission", permissionKey.toString())
                .queryParam("schemeId", Long.toString(schemeId))
                .get(String.class);
    }

}
