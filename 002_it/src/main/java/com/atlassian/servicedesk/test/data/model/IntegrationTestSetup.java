// Product test framework (own code): the data set the backdoor's testsetup resource creates (projects with their users, lone users).
package com.atlassian.servicedesk.test.data.model;

import com.atlassian.servicedesk.util.SDTemplateType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what TestDataContextImpl builds; the getters return the live lists, so callers add to them
 * directly.
 */
public class IntegrationTestSetup {
    private List<ProjectSetup> projects = new ArrayList<>();
    /**
     * Users not tied to any project; each project's members go in that ProjectSetup's own list.
     */
    private List<UserWithRoles> users = new ArrayList<>();

    public List<ProjectSetup> getProjects() { return projects; }
    public List<UserWithRoles> getUsers() { return users; }

    public static class ProjectSetup {
        private final String key;
        private String name;
        /**
         * Null when the project was created without a template type.
         */
        private SDTemplateType templateType;
        private List<UserWithRoles> users = new ArrayList<>();

        public ProjectSetup(String key, SDTemplateType templateType) {
            this.key = key;
            // The name defaults to the key, so key "SD" gives name "SD" until setName replaces it.
            this.name = key;
            this.templateType = templateType;
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public SDTemplateType getTemplateType() { return templateType; }
        public List<UserWithRoles> getUsers() { return users; }
    }
}
