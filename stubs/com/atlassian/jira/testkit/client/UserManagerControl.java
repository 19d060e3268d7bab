// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** User account state: {backdoor}/userManager. */
public class UserManagerControl extends BackdoorControl<UserManagerControl> {
    public UserManagerControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void setActive(String username, boolean active) {
        createResource().path("userManager").path("active").queryParam("username", username)
                .queryParam("active", String.valueOf(active)).put();
    }
}
