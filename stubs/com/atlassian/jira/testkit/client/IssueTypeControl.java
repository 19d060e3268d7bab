// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Issue types: {backdoor}/issueType/{id}. */
public class IssueTypeControl extends BackdoorControl<IssueTypeControl> {
    public IssueTypeControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public void deleteIssueType(long issueTypeId) {
        createResource().path("issueType").path(String.valueOf(issueTypeId)).delete();
    }
}
