// Product test framework (own code): builder step for one project of a TestDataContext.
package com.atlassian.servicedesk.test.data.builder;

import com.atlassian.servicedesk.test.data.model.UserWithRoles;

public interface ProjectNode {
    ProjectNode name(String name);

    ProjectNode withUser(UserWithRoles user);

    UserNode<ProjectNode> withUser(String username);

    UserNode<ProjectNode> withUser(UserNode<?> user);

    TestDataContext endProject();
}
