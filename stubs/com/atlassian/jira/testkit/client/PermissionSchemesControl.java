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
    public PermissionChange addPermission(long schemeId, ProjectPermissionKey permission, String type) {
        WebResource resource = entity(schemeId, permission, type, null);
        resource.post();
        return new PermissionChange(resource.getURI().toString());
    }

    public PermissionChange removePermission(long schemeId, ProjectPermissionKey permission, String type) {
        WebResource resource = entity(schemeId, permission, type, null);
        resource.delete();
        return new PermissionChange(resource.getURI().toString());
    }

    /** A grant change that the server accepted, and the request that made it. */
    public static class PermissionChange {
        private final String request;

        PermissionChange(String request) {
            this.request = request;
        }

        public String getRequest() {
            return request;
        }
    }

    public void addEveryonePermission(long schemeId, ProjectPermissionKey permission) {
        entity(schemeId, permission, "group", null).post();
    }
}
