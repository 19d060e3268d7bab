// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** On-screen flag notifications: {backdoor}/flags. */
public class FlagsControl extends BackdoorControl<FlagsControl> {
    public FlagsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void enableFlags() {
        createResource().path("flags").path("enable").post();
    }

    public void disableFlags() {
        createResource().path("flags").path("disable").post();
    }
}
