// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

/** Global permissions by numeric id: {backdoor}/permissions/global. */
public class PermissionsControl extends BackdoorControl<PermissionsControl> {
    public PermissionsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource global(int permissionType) {
        return createResource().path("permissions").path("global").queryParam("type", String.valueOf(permissionType));
    }

    public void addGlobalPermission(int permissionType, String group) {
        global(permissionType).queryParam("group", group).post();
    }

    public void removeGlobalPermission(int permissionType, String group) {
        global(permissionType).queryParam("group", group).delete();
    }

    public List<String> getGlobalPermissionGroups(int permissionType) {
        return json(global(permissionType)).get(new GenericType<List<String>>() { });
    }
}
