// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Installed applications and their user counts: {backdoor}/application/{key}. */
public class ApplicationControl extends BackdoorControl<ApplicationControl> {
    public ApplicationControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public ApplicationBean getApplication(String applicationKey) {
        return json(createResource().path("application").path(applicationKey)).get(ApplicationBean.class);
    }

    /** An application as the backdoor shows it. */
    public static class ApplicationBean {
        public String key;
        public String name;
        public int currentUserCount;

        public int getCurrentUserCount() {
            return currentUserCount;
        }
    }
}
