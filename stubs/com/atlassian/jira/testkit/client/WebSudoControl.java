// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Secure administrator sessions: {backdoor}/websudo. */
public class WebSudoControl extends BackdoorControl<WebSudoControl> {
    public WebSudoControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void disable() {
        createResource().path("websudo").queryParam("enabled", "false").post();
    }
}
