/*
 * Integration tests for the JQL if condition. Each test creates an issue in the single project and
 * moves it to Resolved. It then registers an if-test rule set whose condition holds the given JQL,
 * fires a manual when carrying the issue key, and checks whether the project's if action ran. A
 * matching query and an empty query both expect the action to run, while a query for another
 * status expects it not to. These tests, unlike the comment-visibility tests, do not delete their
 * rule sets afterwards.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class IssueJqlIfConditionTest extends AutomationRestTest {
    /**
     * Every issue is moved to this status before its rule runs; the matching test's JQL names the
     * same status.
     */
    public static final String RESOLVED_STATUS = "Resolved";
    /**
     * Re-reads each created issue with its transitions expanded.
     */
    private final IssueClient issueClient = new IssueClient(getEnvironmentData());
    private TestDataContext testDataContext;
    private ProjectResponse projectOne;
    private Long projectOneId;

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        // Only one service desk is needed, since no test here checks project scoping.
        testDataContext = IntegrationTestSetupGenerator.aServiceDeskWithAdminUser();
        final IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();

        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }

    @Test
    public void if_succeeds_jql_matches() {
        Issue issue = createIssue();
        // The transition runs before processRule, so the issue is already Resolved when the manual
        // when fires.
        transitionRequestToResolved(issue);

        processRule(issue, "status = 'Resolved'");
        Assert.assertTrue("The incident issue's status matches the condition 'status = Resolved'", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_failed_issue_status_not_matched() {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);

        // The issue is Resolved but the query asks for In Progress, so the action must not run.
        processRule(issue, "status = 'In Progress'");
        Assert.assertFalse("The incident issue's status does not matches the condition 'status = In Progress'", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_jql_empty() {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);

        // An empty JQL string is expected to let the condition pass for any issue.
        processRule(issue, "");
        Assert.assertTrue("Blank jql accepts everything", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    private Issue createIssue() {
        IssueCreateResponse issueResponse = backdoor.issues().createIssue(projectOne.getProjectKey(), "Issue");
        // The issue is re-read with transitions expanded, so the Issue object passed to
        // transitionIssueToStatus carries its available transitions.
        return issueClient.get(issueResponse.key, Issue.Expand.transitions);
    }

    private void processRule(Issue issue, String jql) {
        Map<String, String> ifData = new HashMap<String, String>();
        ifData.put("jql", jql);

        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:jql-if-condition";
        // The when id includes the project id; for example, project 10000 gives
        // ifSucceedsWhen10000. The same string goes to setupIfTest and triggerWhen so the trigger
        // reaches this rule.
        String whenId = "ifSucceedsWhen" + projectOneId;

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOneId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The rule set is registered before triggerWhen so the manual when has a rule to run.
        getTestHelper().setupIfTest("Issue JQL if condition test succeeds",
            projectContext,
            userContext,
            ifModuleKey,
            ifData,
            whenId,
            getUniqueIfActionId(projectOneId.toString()));

        Map<String, Object> data = new HashMap<String, Object>();
        // Only the issue key is sent, so the condition has just the issue to evaluate its JQL
        // against.
        data.put("issueKey", issue.key);

        getAutomationBackdoorClient().triggerWhen(
            "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
            whenId,
            data
        );
    }

    /**
     * Moves the issue to the Resolved status through the test helper.
     */
    private void transitionRequestToResolved(final Issue issue) {
        getTestHelper().transitionIssueToStatus(issue, RESOLVED_STATUS);
    }
}
