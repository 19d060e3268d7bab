// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Field configuration contexts: {backdoor}/fieldConfiguration. */
public class FieldConfigurationControl extends BackdoorControl<FieldConfigurationControl> {
    public FieldConfigurationControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void associateCustomFieldWithProject(String customFieldId, String projectName) {
        createResource().path("fieldConfiguration").path("associateCustomFieldWithProject")
                .queryParam("fieldId", customFieldId).queryParam("projectName", projectName).post();
    }
}
