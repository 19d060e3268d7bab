// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** User preferences: {backdoor}/userProfile. */
public class UserProfileControl extends BackdoorControl<UserProfileControl> {
    public UserProfileControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** Sets the user's e-mail format, "html" or "text". */
    public void changeUserNotificationType(String username, String format) {
        createResource().path("userProfile").path("notificationType").path(format)
                .queryParam("username", username).get(String.class);
    }
}
