// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.sun.jersey.api.client.WebResource;

/** Grants in permission schemes: {backdoor}/permissionSchemes/entity with scheme, permission, type and parameter. */
public class PermissionSchemesControl extends BackdoorControl<PermissionSchemesControl> {
    public PermissionSchemesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource entity(long schemeId, ProjectPermissionKey permission, String type, String parameter) {
        WebResource resource = createResource().path("permissionSchemes").path("entity")
                .queryParam("schemeId", String.valueOf(schemeId))
                .queryParam("permission", permission.permissionKey())
                .queryParam("type", type);
        return parameter == null ? resource : resource.queryParam("parameter", parameter);
    }

    public void addProjectRolePermission(long schemeId, ProjectPermissionKey permission, long roleId) {
        entity(schemeId, permission, "projectrole", String.valueOf(roleId)).post();
    }

    public void removeProjectRolePermission(long schemeId, ProjectPermissionKey permission, long roleId) {
        entity(schemeId, permission, "projectrole", String.valueOf(roleId)).delete();
    }

    public void addGroupPermission(long schemeId, ProjectPermissionKey permission, String groupName) {
        entity(schemeId, permission, "group", groupName).post();
    }

    public void addUserPermission(long schemeId, ProjectPermissionKey permission, String username) {
        entity(schemeId, permission, "user", username).post();
    }

    /** Grants the permission to a holder type that takes no parameter. */
    public void addPermission(long schemeId, ProjectPermissionKey permission, String type) {
        entity(schemeId, permission, type, null).post();
    }

    public void addEveryonePermission(long schemeId, ProjectPermissionKey permission) {
        entity(schemeId, permission, "group", null).post();
    }
}
