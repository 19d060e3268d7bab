/*
 * Checks the JQL if condition of Service Desk automation, one rule run per test. Each test creates
 * a fresh issue in the fixture project and moves it to Resolved. It then registers a rule with
 * only the JQL varied, fires that rule through a manual when trigger carrying the issue key, and
 * asserts whether the rule's unique if action was triggered. The fixtures supply a project admin
 * who drives all client calls, and the class rule restores an empty data set once for the class.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Option;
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

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IssueJqlIfConditionTest extends AutomationRestTest {

    /**
     * Used both as the transition target and inside the matching JQL, so the positive test
     * compares against the status the issue was just moved to.
     */
    public static final String RESOLVED_STATUS = "Resolved";

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin).
        withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT).build();

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Java runs field initializers in declaration order, so this must stay below testProject or
     * the fixture field would still be null here; the id string feeds both the when id and the
     * unique if action id.
     */
    private String testProjectId = testProject.get().getProjectId().toString();

    private final IssueClient issueClient = new IssueClient(getEnvironmentData());

    /**
     * Runs before each test so both the automation and backdoor clients act as the project admin;
     * no password is passed.
     */
    @Before
    public void setUp() {
        getAutomationClient().as(projectAdmin.get().getUsername(), Option.none());
        getBackdoorClient().as(projectAdmin.get().getUsername(), Option.none());
    }

    @Test
    public void if_succeeds_jql_matches() {
        // Only the JQL passed to processRule differs between the three tests; issue creation and
        // the move to Resolved are the same in each.
        Issue issue = createIssue();

        transitionRequestToResolved(issue);
        processRule(issue, "status = '" + RESOLVED_STATUS + "'");

        Assert.assertTrue("The incident issue's status matches the condition 'status = Resolved'", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(testProjectId)));
    }

    @Test
    public void if_failed_issue_status_not_matched() {
        Issue issue = createIssue();

        transitionRequestToResolved(issue);
        processRule(issue, "status = 'In Progress'");

        Assert.assertFalse("The incident issue's status does not matches the condition 'status = In Progress'", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(testProjectId)));
    }

    @Test
    public void if_succeeds_jql_empty() {
        Issue issue = createIssue();
        transitionRequestToResolved(issue);
        // The empty string is stored unchanged under "jql", and the assertion expects such a
        // condition to let every issue through.
        processRule(issue, "");

        Assert.assertTrue("Blank jql accepts everything", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(testProjectId)));
    }

    /**
     * The issue is created through the backdoor as the project admin with summary "Issue", then
     * read back through the REST issue client with transitions expanded, the form the status
     * transition helper is given.
     */
    private Issue createIssue() {
        final IssueCreateResponse issueResponse = backdoor.issues()
            .loginAs(projectAdmin.get().getUsername())
            .createIssue(testProject.get().getProjectKey(), "Issue");

        return issueClient.loginAs(projectAdmin.get().getUsername()).get(issueResponse.key, Issue.Expand.transitions);
    }

    /**
     * Builds the if configuration, registers the rule for the test project running as "admin",
     * then fires it; the caller asserts afterwards, so this must finish before the check.
     */
    private void processRule(Issue issue, String conditionIssueJql) {
        // given
        Map<String, String> ifData = new HashMap<>();
        ifData.put("jql", conditionIssueJql);

        final String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:jql-if-condition";
        // For project id 10000 this gives "ifSucceedsWhen10000"; the same id is given to
        // setupIfTest and to triggerWhen, which is how the manual trigger reaches the rule just
        // registered.
        final String whenId = "ifSucceedsWhen" + testProjectId;

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(testProject.get().getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupIfTest("Issue JQL if condition test succeeds",
            projectContext,
            userContext,
            ifModuleKey,
            ifData,
            whenId,
            getUniqueIfActionId(testProjectId));

        // The trigger payload carries only the key of the issue created by the test.
        Map<String, Object> data = new HashMap<>();
        data.put("issueKey", issue.key);
        getAutomationBackdoorClient().triggerWhen(
            "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);
    }

    private void transitionRequestToResolved(Issue issue) {
        getTestHelper().transitionIssueToStatus(issue, RESOLVED_STATUS, projectAdmin.get().getUsername());
    }
}
