// Product test framework (own code): builds the IntegrationTestSetup a test posts to the backdoor.
package com.atlassian.servicedesk.test.data.builder;

import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.util.SDTemplateType;

public interface TestDataContext {
    ProjectNode createProject(String projectKey);

    ProjectNode createProject(String projectKey, SDTemplateType templateType);

    ProjectNode extendProject(String projectKey);

    TestDataContext createUser(UserWithRoles user);

    UserNode<TestDataContext> createUser(String username);

    IntegrationTestSetup buildData();
}
