// Product test framework (own code): a user the backdoor's test data setup created, as it answers.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Properties of the answer with no matching field are skipped when it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse {
    private String username;
    /**
     * Holds the password exactly as answered, in plain text; the getter returns it unchanged.
     */
    private String password;
    private String email;
    private String displayName;
    /**
     * Kept apart from username; both are stored just as the answer gives them.
     */
    private String userKey;

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getUserKey() { return userKey; }

    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setEmail(String email) { this.email = email; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setUserKey(String userKey) { this.userKey = userKey; }
}
