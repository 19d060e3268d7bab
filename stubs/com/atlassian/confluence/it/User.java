// Stand-in for the outside library com.atlassian.confluence.it: only the members this suite calls.
package com.atlassian.confluence.it;

/** A user of the wiki host. */
public class User {
    public static final User ADMIN = new User("admin", "admin");

    private final String username;
    private final String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
