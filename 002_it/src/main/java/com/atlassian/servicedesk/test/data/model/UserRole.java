// Product test framework (own code): the roles a test user can hold.
package com.atlassian.servicedesk.test.data.model;

public enum UserRole {
    ADMIN, AGENT, CUSTOMER, JIRA_ADMIN
}
