// Product test framework (own code): TestDataContext kept in memory until buildData.
package com.atlassian.servicedesk.test.data.builder.impl;

import com.atlassian.servicedesk.test.data.builder.ProjectNode;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.builder.UserNode;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup.ProjectSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.util.SDTemplateType;

public class TestDataContextImpl implements TestDataContext {
    /**
     * The single setup that every call builds up; buildData returns this same object, so builder
     * calls made afterwards still change it.
     */
    private final IntegrationTestSetup setup = new IntegrationTestSetup();

    @Override
    public ProjectNode createProject(String projectKey) {
        // The null template type is passed through into the ProjectSetup.
        return createProject(projectKey, null);
    }

    @Override
    public ProjectNode createProject(String projectKey, SDTemplateType templateType) {
        // The project's name starts equal to its key until name() changes it.
        ProjectSetup project = new ProjectSetup(projectKey, templateType);
        setup.getProjects().add(project);
        return new Project(project);
    }

    @Override
    public ProjectNode extendProject(String projectKey) {
        // Finds the first project with this key already added in this context and wraps that same
        // ProjectSetup, so further calls add to it; an unknown key throws
        // IllegalArgumentException.
        return setup.getProjects().stream()
                .filter(project -> project.getKey().equals(projectKey))
                .findFirst()
                .map(Project::new)
                .orElseThrow(() -> new IllegalArgumentException("No project " + projectKey + " in this context"));
    }

    @Override
    public TestDataContext createUser(UserWithRoles user) {
        // Adds the given object itself; adding the same user twice lists it twice.
        setup.getUsers().add(user);
        return this;
    }

    @Override
    public UserNode<TestDataContext> createUser(String username) {
        UserWithRoles user = new UserWithRoles(username);
        setup.getUsers().add(user);
        return new UserNode<>(user, this);
    }

    @Override
    public IntegrationTestSetup buildData() {
        return setup;
    }

    /**
     * A thin view over one ProjectSetup: every method writes to that object and returns this,
     * except endProject, which goes back to the outer context.
     */
    private class Project implements ProjectNode {
        private final ProjectSetup project;

        Project(ProjectSetup project) {
            this.project = project;
        }

        @Override
        public ProjectNode name(String name) {
            project.setName(name);
            return this;
        }

        @Override
        public ProjectNode withUser(UserWithRoles user) {
            project.getUsers().add(user);
            return this;
        }

        @Override
        public UserNode<ProjectNode> withUser(String username) {
            UserWithRoles user = new UserWithRoles(username);
            project.getUsers().add(user);
            return new UserNode<>(user, this);
        }

        @Override
        public UserNode<ProjectNode> withUser(UserNode<?> user) {
            // Adds a new UserWithRoles that has only this username and the User constructor's
            // defaults; the node's own object, with its password, email, groups and roles, is not
            // added to the project.
            return withUser(user.getUser().getUsername());
        }

        @Override
        public TestDataContext endProject() {
            return TestDataContextImpl.this;
        }
    }
}
