// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.ProjectRole;
import com.sun.jersey.api.client.WebResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Project role members: rest/api/2/project/{key}/role/{id}, found by role name. */
public class ProjectRoleControl extends RestApiClient<ProjectRoleControl> {
    public ProjectRoleControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource roles(String projectKey) {
        return createResource().path("project").path(projectKey).path("role");
    }

    private WebResource role(String projectKey, String roleName) {
        Map<String, String> roles = json(roles(projectKey)).get(new com.sun.jersey.api.client.GenericType<Map<String, String>>() { });
        String url = roles.get(roleName);
        if (url == null) {
            throw new IllegalArgumentException("No role " + roleName + " in project " + projectKey);
        }
        return roles(projectKey).path(url.substring(url.lastIndexOf('/') + 1));
    }

    public ProjectRole get(String projectKey, String roleName) {
        return json(role(projectKey, roleName)).get(ProjectRole.class);
    }

    public void addActors(String projectKey, String roleName, String[] groupNames, String... userNames) {
        Map<String, List<String>> body = new HashMap<>();
        if (groupNames != null) {
            body.put("group", Arrays.asList(groupNames));
        }
        if (userNames != null) {
            body.put("user", Arrays.asList(userNames));
        }
        json(role(projectKey, roleName)).post(body);
    }

    /** The same, for callers holding the user names in an array (typed so that an empty Scala Array() fits too). */
    public <T extends CharSequence> void addActors(String projectKey, String roleName, String[] groupNames, T[] userNames) {
        addActors(projectKey, roleName, groupNames, Arrays.stream(userNames).map(CharSequence::toString).toArray(String[]::new));
    }

    public void deleteUser(String projectKey, String roleName, String username) {
        role(projectKey, roleName).queryParam("user", username).delete();
    }

    public void deleteGroup(String projectKey, String roleName, String groupName) {
        role(projectKey, roleName).queryParam("group", groupName).delete();
    }
}
