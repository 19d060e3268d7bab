/*
 * Tests the automation action that adds a comment mentioning given users to an issue. Before any
 * test runs, the class rule restores an empty data set, and then setUpClass creates one project
 * with a random key, extended with a customer user. The first test configures the action for two
 * user keys, fires a manual trigger on a new issue and checks the issue's comment text. The second
 * test checks that configuring the action with an empty user list fails.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class AlertUserThenActionTest extends AutomationRestTest
{
    /**
     * Module key used both as the "action-id" value and as the module passed to setupThenTest.
     */
    private static final String thenModuleKey = "com.atlassian.servicedesk.plugins." +
        "automation.servicedesk-automation-modules-plugin:alert-user-action";

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Set once in setUpClass and read by both tests, so they share the same project.
     */
    private static ProjectResponse projectOne;

    @BeforeClass
    public static void setUpClass()
    {
        // A random ten-character key keeps this project from clashing with keys left by other
        // runs.
        final String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        TestDataContext ctx = IntegrationTestSetupGenerator.baseTestSetup(projectKey, "ONE");
        // Adds a customer user, whose key is later one of the two users the action alerts.
        ctx.extendProject(projectKey)
            .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .fullName("Waldo See Waldo Does")
                .role(UserRole.CUSTOMER)
            .endUser();

        final IntegrationTestSetupResponse response = backdoor.testSetupBackdoor().setupTestData(ctx.buildData());
        // The project is looked up by the name "ONE" given to baseTestSetup above.
        projectOne = response.projectByName("ONE");
    }

    @Test
    public void then_succeeds_users_alerted()
    {
        // Both clients keep their login state, so every later call in this test is made as admin.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        final String issueKey = createIncidentIssue();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        // Produces the string "['admin','waldo']", a list of user keys written as text.
        thenData.put("userKeys", String.format("['%s','%s']", "admin", "waldo"));
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext =
            getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The same id from getThenWhenIdForProject is used here and in triggerWhen, which links
        // the configured rule to the trigger fired below.
        getTestHelper().setupThenTest("alert user then action test", projectContext,
            userContext, thenModuleKey, thenData, getThenWhenIdForProject(projectOne.getProjectId()));

        final Map<String, Object> data = Maps.newHashMap();
        data.put("issueKey", issueKey);
        // Fires the manual trigger with the issue key, so the action runs against the issue
        // created above.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
            getThenWhenIdForProject(projectOne.getProjectId()), data);

        final Issue issue = backdoor.issues().getIssue(issueKey);

        // Exactly one comment is expected, so an action that ran twice or not at all would fail
        // here.
        Assert.assertEquals("A comment is supposed to be added", 1L, issue.getComments().size());
        // Each user key is rendered as a [~key] mention, in the same order as in the userKeys
        // list.
        Assert.assertEquals("Body of comment doesn't match",
            String.format("This issue requires your attention. [~%s], [~%s]", "admin", "waldo"),
            issue.getComments().get(0).body);
    }

    /**
     * The test passes only if setting up the action with an empty userKeys value throws a
     * RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void then_fails_missing_users_to_alert()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        thenData.put("userKeys", "");

        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext =
            getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupThenTest("alert user then action test", projectContext,
            userContext, thenModuleKey, thenData, getThenWhenIdForProject(projectOne.getProjectId()));
    }

    /**
     * Creates an issue in the shared project and returns only its key.
     */
    private String createIncidentIssue()
    {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        return issue.key;
    }
}
