/*
 * Integration test for the alert-user THEN action. Before the class runs, a class rule restores an
 * empty dataset and setUpClass creates project "ONE" with an extra customer user. The success test
 * creates an issue, configures a THEN step that alerts two users, and fires the test manual WHEN
 * trigger with the issue key. It then checks that exactly one comment mentioning both users was
 * added. The failure test expects configuring the action with no users to throw.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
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
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.Constants;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class AlertUserThenActionTest extends AutomationRestTest {
    /**
     * Same value as the "action-id" put into the THEN data, so the module key and the action id
     * always agree.
     */
    private final static String thenModuleKey = Constants.ALERT_THEN_ACTION_COMPLETE_KEY;

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(AutomationRestTest.backdoor, SuperEmptyDataSet.INSTANCE);

    private static ProjectResponse projectOne;

    @BeforeClass
    public static void setUpClass() {
        // A random ten-character key keeps the project key from colliding with existing projects,
        // while the lookup below relies on the fixed name "ONE" instead.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        TestDataContext ctx = IntegrationTestSetupGenerator.baseTestSetup(projectKey, "ONE");
        // Adds a customer-role user with username "waldo" to the project so that a second user key
        // is available to alert.
        ctx.extendProject(projectKey)
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .fullName("Waldo See Waldo Does")
                .role(UserRole.CUSTOMER)
                .endUser();
        IntegrationTestSetupResponse response = backdoor.testSetupBackdoor().setupTestData(ctx.buildData());
        // Project is found by name in the setup response, so the name here must match the one
        // passed to baseTestSetup.
        projectOne = response.projectByName("ONE");
    }

    @Test
    public void then_succeeds_users_alerted() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        // The issue is created before the rule is configured; its key is passed only when the WHEN
        // is triggered.
        String issueKey = createIncidentIssue();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", Constants.ALERT_THEN_ACTION_COMPLETE_KEY);
        // For "admin" and "waldo" this formats to the string ['admin','waldo'], a single-quoted
        // list inside one string value.
        thenData.put("userKeys", String.format("['%s','%s']", "admin", "waldo"));
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        // The same when-id from getThenWhenIdForProject is used here and in triggerWhen below,
        // which links the configured THEN step to the trigger.
        getTestHelper().setupThenTest("alert user then action test", projectContext, userContext, thenModuleKey, thenData, getThenWhenIdForProject(projectOne.getProjectId()));

        Map<String, Object> data = Maps.newHashMap();
        data.put("issueKey", issueKey);

        // The data map carries only "issueKey"; the trigger uses the same when-id that the rule
        // was set up with.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", getThenWhenIdForProject(projectOne.getProjectId()), data);

        Issue theIssue = backdoor.issues().getIssue(issueKey);

        // Checks for exactly one comment, so any other comment on the issue would fail the test;
        // the int size is widened to long for the comparison.
        Assert.assertEquals("A comment is supposed to be added", 1L, theIssue.getComments().size());
        // Each user key in the configuration appears as [~key] in the comment body, in the same
        // order as configured.
        Assert.assertEquals("Body of comment doesn't match", String.format("This issue requires your attention. [~%s], [~%s]", "admin", "waldo"), theIssue.getComments().get(0).body);
    }

    @Test(expected = RuntimeException.class)
    public void then_fails_missing_users_to_alert() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", Constants.ALERT_THEN_ACTION_COMPLETE_KEY);
        thenData.put("userKeys", "");
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupThenTest("alert user then action test", projectContext, userContext, thenModuleKey, thenData, getThenWhenIdForProject(projectOne.getProjectId()));
    }

    private String createIncidentIssue() {
        // Uses the static backdoor with "testIssue" as the summary and returns only the new
        // issue's key.
        IssueCreateResponse createResponse = AutomationRestTest.backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        return createResponse.key;
    }
}
