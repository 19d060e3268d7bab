// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.UserDTO;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

/** Users and groups: {backdoor}/user and {backdoor}/group. */
public class UsersAndGroupsControl extends BackdoorControl<UsersAndGroupsControl> {
    public UsersAndGroupsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource user() {
        return createResource().path("user");
    }

    private WebResource group() {
        return createResource().path("group");
    }

    /** Adds a user whose password, display name and e-mail derive from the name. */
    public UsersAndGroupsControl addUser(String username) {
        return addUser(username, username, username, username + "@example.com");
    }

    public UsersAndGroupsControl addUser(String username, String password, String displayName, String email) {
        user().queryParam("userName", username).queryParam("password", password)
                .queryParam("displayName", displayName).queryParam("email", email).post();
        return this;
    }

    public UsersAndGroupsControl deleteUser(String username) {
        user().queryParam("userName", username).delete();
        return this;
    }

    public UsersAndGroupsControl updateUser(UserDTO user) {
        json(user()).put(user);
        return this;
    }

    public UserDTO getUserByName(String username) {
        return json(user().path("byName").queryParam("userName", username)).get(UserDTO.class);
    }

    public List<UserDTO> getAllUsers() {
        return json(user().path("all")).get(new GenericType<List<UserDTO>>() { });
    }

    public boolean userExists(String username) {
        return Boolean.parseBoolean(get(user().path("exists").queryParam("userName", username)).trim());
    }

    public UsersAndGroupsControl addGroup(String groupName) {
        group().queryParam("groupName", groupName).post();
        return this;
    }

    public UsersAndGroupsControl deleteGroup(String groupName) {
        group().queryParam("groupName", groupName).delete();
        return this;
    }

    public UsersAndGroupsControl addUserToGroup(String username, String groupName) {
        group().path("user").queryParam("groupName", groupName).queryParam("userName", username).post();
        return this;
    }

    public UsersAndGroupsControl removeUserFromGroup(String username, String groupName) {
        group().path("user").queryParam("groupName", groupName).queryParam("userName", username).delete();
        return this;
    }

    public boolean isUserInGroup(String username, String groupName) {
        return Boolean.parseBoolean(get(group().path("user").path("exists")
                .queryParam("groupName", groupName).queryParam("userName", username)).trim());
    }
}
