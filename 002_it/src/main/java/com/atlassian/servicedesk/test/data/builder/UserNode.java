// Product test framework (own code): builder step for one user; endUser returns to the enclosing step.
package com.atlassian.servicedesk.test.data.builder;

import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one UserWithRoles together with the builder step that created it; each setter changes that
 * user directly and returns this, and endUser hands back the parent so the chain continues there.
 */
public class UserNode<P> {
    private final UserWithRoles user;
    private final P parent;

    public UserNode(UserWithRoles user, P parent) {
        this.user = user;
        this.parent = parent;
    }

    public UserNode<P> password(String password) { user.setPassword(password); return this; }
    public UserNode<P> email(String email) { user.setEmail(email); return this; }
    public UserNode<P> fullName(String fullName) { user.setFullName(fullName); return this; }
    /**
     * Copies the given set, so later changes to the caller's set don't reach the user.
     */
    public UserNode<P> groups(Set<String> groups) { user.setGroups(new HashSet<>(groups)); return this; }
    /**
     * Adds to the user's role set; a role added twice is kept once.
     */
    public UserNode<P> role(UserRole role) { user.getRoles().add(role); return this; }

    public UserWithRoles getUser() { return user; }

    public P endUser() { return parent; }
}
