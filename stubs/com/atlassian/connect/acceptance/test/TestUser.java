// Stand-in for the outside library com.atlassian.connect.acceptance: only the members this suite calls, working on Jersey 1.
package com.atlassian.connect.acceptance.test;

/** A user of the server whose password is the user name. */
public class TestUser {
    private final String username;

    public TestUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return username;
    }
}
