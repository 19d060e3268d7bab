// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Application roles: rest/api/2/applicationrole, and whether the server has them at all. */
public class ApplicationRoleControl extends RestApiClient<ApplicationRoleControl> {
    public ApplicationRoleControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** True when the server answers for application roles. */
    public boolean isEnabled() {
        com.sun.jersey.api.client.ClientResponse response = createResource().path("applicationrole")
                .get(com.sun.jersey.api.client.ClientResponse.class);
        response.close();
        return response.getStatus() == 200;
    }

    public void putRole(String role, String group) {
        put(role, group, false);
    }

    public void putRoleAndSetDefault(String role, String group) {
        put(role, group, true);
    }

    private void put(String role, String group, boolean isDefault) {
        Map<String, Object> body = new HashMap<>();
        body.put("key", role);
        body.put("groups", Collections.singletonList(group));
        body.put("defaultGroups", isDefault ? Collections.singletonList(group) : Collections.emptyList());
        json(createResource().path("applicationrole").path(role)).put(body);
    }
}
