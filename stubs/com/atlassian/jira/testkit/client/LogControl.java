// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Writes a line into the server's log: {backdoor}/logging/error. */
public class LogControl extends BackdoorControl<LogControl> {
    public LogControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void error(String message) {
        createResource().path("logging").path("error").type("text/plain").post(message);
    }
}
