// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.api.model.person;

/** A wiki user with the details needed to create it and log in as it. */
public class UserWithDetails {
    private final String key;
    private final String username;
    private final String fullName;
    private final String password;
    private final String email;

    public UserWithDetails(String key, String username, String fullName, String password, String email) {
        this.key = key;
        this.username = username;
        this.fullName = fullName;
        this.password = password;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
