/*
 * Tests the JQL IF condition, using fixtures that create an admin user and a project in which that
 * user is both admin and agent. Each test creates an issue, moves it to Resolved, and then
 * registers a rule with the given JQL and a manual WHEN id. The test fires that WHEN with the
 * issue key, waits for the rule to execute, and checks whether the IF action was triggered. The
 * positive cases poll for the action. The negative case waits a fixed second and then checks once.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IssueJqlIfConditionTest extends AutomationRestTest {
    /**
     * The status every test issue is moved to before its JQL is evaluated.
     */
    public static final String RESOLVED_STATUS = "Resolved";

    private final IssueClient issueClient = new IssueClient(environmentData());

    /**
     * Created by the test runner; used to authenticate the clients and to create and transition
     * issues.
     */
    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    /**
     * Gives the fixture user both admin and agent roles in the new service project.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).build();

    /**
     * Read from the project fixture when the test instance is built; used as the suffix for the
     * WHEN and IF action ids.
     */
    private String testProjectId = ((ProjectResponse) testProject.get()).getProjectId().toString();

    @Before
    public void setUp() {
        // Passes no password.
        getAutomationClient().as(((UserResponse) projectAdmin.get()).getUsername(), Option.none());
        getBackdoorClient().as(((UserResponse) projectAdmin.get()).getUsername(), Option.none());
    }

    @Test
    public void if_succeeds_jql_matches() {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);

        String ifActionId = getUniqueIfActionId(testProjectId);
        processRule(issue, "status = 'Resolved'", ifActionId);

        Assert.assertTrue("The incident issue's status matches the condition 'status = Resolved'",
                getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_failed_issue_status_not_matched() throws InterruptedException {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);

        String ifActionId = getUniqueIfActionId(testProjectId);
        // The issue is Resolved, so this JQL should not match and the IF action should stay
        // untriggered.
        processRule(issue, "status = 'In Progress'", ifActionId);

        // Give time for the IF to be hit
        Thread.sleep(1000);
        Assert.assertFalse("The incident issue's status does not matches the condition 'status = In Progress'",
                getAutomationBackdoorClient().actionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_jql_empty() {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);

        String ifActionId = getUniqueIfActionId(testProjectId);
        // An empty JQL string is expected to let the IF pass for any issue.
        processRule(issue, "", ifActionId);

        Assert.assertTrue("Blank jql accepts everything", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    /**
     * Creates the issue through the backdoor, then fetches it again with transitions expanded,
     * which `transitionIssueToStatus` needs.
     */
    private Issue createIssue() {
        IssueCreateResponse issueResponse =
                backdoor.issues().loginAs(((UserResponse) projectAdmin.get()).getUsername())
                        .createIssue(((ProjectResponse) testProject.get()).getProjectKey(), "Issue");
        return ((IssueClient) issueClient.loginAs(((UserResponse) projectAdmin.get()).getUsername()))
                .get(issueResponse.key, Issue.Expand.transitions);
    }

    private void processRule(Issue issue, String jql, String ifActionId) {
        Map<String, String> ifData = new HashMap<>();
        ifData.put("jql",jql);
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:jql-if-condition";

        // The same id is passed both when registering the rule and when firing the manual WHEN, so
        // the trigger reaches this rule.
        String whenId = "ifSucceedsWhen" + testProjectId;

        ProjectContextRequest projectContext = getTestHelper()
                .getProjectContextRequest(((ProjectResponse) testProject.get()).getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        long ruleSetId = getTestHelper().setupIfTest("Issue JQL if condition test succeeds",
                projectContext, userContext,
                ifModuleKey, ifData, whenId, ifActionId)
                .getId();

        Map<String, String> data = new HashMap<>();
        data.put("issueKey", issue.key);

        // Fires the manual WHEN handler with the issue key as its data, which starts the rule for
        // that issue.
        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, data);

        // Waits for the rule set to execute, so callers check the IF action only after the rule
        // has run.
        getTestHelper().pollRuleExecution(ruleSetId);
    }

    /**
     * Moves the issue to "Resolved" as the fixture admin.
     */
    private void transitionRequestToResolved(Issue issue) {
        getTestHelper().transitionIssueToStatus(issue, RESOLVED_STATUS, ((UserResponse) projectAdmin.get()).getUsername());
    }
}
