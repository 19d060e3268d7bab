// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.testkit.client.restclient.Project;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

/** Projects: created and changed through {backdoor}/project, listed through rest/api/2/project. */
public class ProjectControl extends BackdoorControl<ProjectControl> {
    public ProjectControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource project() {
        return createResource().path("project");
    }

    /** Creates a business project and gives its id. */
    public long addProject(String name, String key, String lead) {
        return addProject(name, key, lead, "business");
    }

    public long addProject(String name, String key, String lead, String projectTypeKey) {
        return Long.parseLong(project().path("add").queryParam("name", name).queryParam("key", key)
                .queryParam("lead", lead).queryParam("type", projectTypeKey).post(String.class).trim());
    }

    public void deleteProject(String key) {
        project().path(key).delete();
    }

    public long getProjectId(String key) {
        return Long.parseLong(get(project().path(key).path("id")).trim());
    }

    public void updateProjectType(long projectId, ProjectTypeKey projectTypeKey) {
        project().path(String.valueOf(projectId)).path("type").path(projectTypeKey.getKey()).put();
    }

    public ProjectSchemesBean getSchemes(String key) {
        return json(project().path(key).path("schemes")).get(ProjectSchemesBean.class);
    }

    public List<Project> getProjects() {
        return json(resourceRoot(rootPath).path("rest").path("api").path("2").path("project"))
                .get(new GenericType<List<Project>>() { });
    }

    /** The schemes a project uses. */
    public static class ProjectSchemesBean {
        public SchemeBean permissionScheme;
        public SchemeBean notificationScheme;
        public SchemeBean issueSecurityScheme;
    }

    /** A scheme's id and name. */
    public static class SchemeBean {
        public Long id;
        public String name;
    }
}
