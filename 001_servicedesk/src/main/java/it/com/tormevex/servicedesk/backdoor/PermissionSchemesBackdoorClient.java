/*
 * Removes a security type from one permission in a permission scheme through a backdoor GET whose
 * full URL is built from the environment's base URL.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;

public class PermissionSchemesBackdoorClient extends RestApiClient<PermissionSchemesBackdoorClient> {

    public PermissionSchemesBackdoorClient(final JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void removeSecurityTypeFromPermissionScheme(final ProjectPermissionKey permissionKey, final long schemeId) {
        // Each path call adds one segment, giving
        // rest/backdoor/1/permissionSchemes/entity/customerportalonly/remove under the base URL.
        // The permission key goes as text and the scheme id as a decimal string, and the body is
        // read and dropped.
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
