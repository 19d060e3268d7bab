// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** General settings: {backdoor}/generalConfiguration. */
public class GeneralConfigurationControl extends BackdoorControl<GeneralConfigurationControl> {
    public GeneralConfigurationControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public GeneralConfigurationControl allowUnassignedIssues() {
        createResource().path("generalConfiguration").path("allowUnassigned").queryParam("enable", "true").post();
        return this;
    }

    public GeneralConfigurationControl disallowUnassignedIssues() {
        createResource().path("generalConfiguration").path("allowUnassigned").queryParam("enable", "false").post();
        return this;
    }
}
