// Product test framework (own code): a test user with its project roles; the factories make a new unique user each call.
package com.atlassian.servicedesk.test.data.model;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UserWithRoles extends User {
    /**
     * An EnumSet, so a role listed twice is kept once and iteration follows the enum's declaration
     * order.
     */
    private Set<UserRole> roles = EnumSet.noneOf(UserRole.class);

    /**
     * When no roles are given, the user has none.
     */
    public UserWithRoles(String username, UserRole... roles) {
        super(username);
        this.roles.addAll(Arrays.asList(roles));
    }

    private static UserWithRoles unique(String prefix, UserRole... roles) {
        // The name is the prefix plus the first 10 hex digits of a random UUID with its dashes
        // removed, so "agent" gives a 15-character name.
        return new UserWithRoles(prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10), roles);
    }

    public static UserWithRoles adminUser() { return unique("admin", UserRole.ADMIN, UserRole.AGENT); }
    public static UserWithRoles adminUserAndJiraAdmin() { return unique("admin", UserRole.ADMIN, UserRole.AGENT, UserRole.JIRA_ADMIN); }
    public static UserWithRoles agentUser() { return unique("agent", UserRole.AGENT); }
    public static UserWithRoles customerUser() { return unique("customer", UserRole.CUSTOMER); }
    public static UserWithRoles jiraAdminUser() { return unique("jiraadmin", UserRole.JIRA_ADMIN); }

    /**
     * This user holds no role and is put in the jira-users group instead; collaboratorUser does
     * the same with the "collaborator" prefix.
     */
    public static UserWithRoles jiraUser() {
        UserWithRoles user = unique("jirauser");
        user.setGroups(new HashSet<>(Collections.singleton("jira-users")));
        return user;
    }

    public static UserWithRoles collaboratorUser() {
        UserWithRoles user = unique("collaborator");
        user.setGroups(new HashSet<>(Collections.singleton("jira-users")));
        return user;
    }

    public Set<UserRole> getRoles() { return roles; }

    /**
     * Ignored by Jackson, so it is not serialized alongside fullName.
     */
    @JsonIgnore
    public String getDisplayedName() { return getFullName(); }
}
