// Product test framework (own code): the new name, email and display name of a user, as the user resource takes them.
package com.atlassian.servicedesk.webtest.json.models;

public class JiraRestUpdateUserRequest {
    private final String name;
    private final String emailAddress;
    private final String displayName;

    public JiraRestUpdateUserRequest(String name, String emailAddress, String displayName) {
        this.name = name;
        this.emailAddress = emailAddress;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public String getEmailAddress() { return emailAddress; }
    public String getDisplayName() { return displayName; }
}
