// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.beans;

/** A user as the backdoor reads and writes it. */
public class UserDTO {
    private boolean active;
    private long directoryId;
    private String displayName;
    private String email;
    private String key;
    private String name;
    private String username;
    private Long id;

    public UserDTO() {
    }

    public UserDTO(boolean active, long directoryId, String displayName, String email, String key, String name,
                   String username, Long id) {
        this.active = active;
        this.directoryId = directoryId;
        this.displayName = displayName;
        this.email = email;
        this.key = key;
        this.name = name;
        this.username = username;
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public Long getId() {
        return id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
