// Product test framework (own code): a user the test data setup creates on the server.
package com.atlassian.servicedesk.test.data.model;

import java.util.HashSet;
import java.util.Set;

public class User {
    /**
     * A single shared instance, so a setter called on it changes it for every caller.
     */
    public static final User COMMON_ADMIN = new User("admin");

    private String username;
    private String password;
    private String email;
    private String fullName;
    private Set<String> groups = new HashSet<>();

    public User(String username) {
        this.username = username;
        this.password = username;
        this.email = username + "@example.com";
        this.fullName = username;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getEmail() { return email; }
    public String getFullName() { return fullName; }
    public Set<String> getGroups() { return groups; }

    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setEmail(String email) { this.email = email; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    /**
     * Keeps the caller's set itself rather than a copy.
     */
    public void setGroups(Set<String> groups) { this.groups = groups; }
}
