/*
 * Integration test of the alert-user automation action. A random-keyed service desk project with
 * one customer is built once for the class, and each test then switches the clients to admin and
 * registers a rule whose only action alerts users. The success test creates an issue, fires the
 * rule through the manual when handler with that issue key, polls until the rule set has run, and
 * reads back the comment the action left. The failure test only saves a rule with no users and
 * expects that save to throw.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class AlertUserThenActionTest extends AutomationRestTest {

    private static final String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:alert-user-action";

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);
    /**
     * Set once in setUpClass and shared by both tests; it is null until then.
     */
    private static ProjectResponse projectOne;

    @BeforeClass
    public static void setUpClass() {
        // A random ten-character key keeps repeated runs from clashing on the project key, while
        // the project is found again by its name ONE rather than by key.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        TestDataContext ctx = IntegrationTestSetupGenerator.baseTestSetup(projectKey, "ONE");
        ctx.extendProject(projectKey)
                .withUser("waldo")
                .password("waldo")
                .email("waldo@example.com")
                .fullName("Waldo See Waldo Does")
                .role(UserRole.CUSTOMER)
                .endUser();

        IntegrationTestSetupResponse response = backdoor.testSetupBackdoor().setupTestData(ctx.buildData());
        projectOne = response.projectByName("ONE");
    }


    @Test
    public void then_succeeds_users_alerted() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
        String issueKey = createIncidentIssue();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        // Builds one string holding a bracketed, single-quoted list of the two user keys; the
        // comment asserted below mentions them in this same order.
        thenData.put("userKeys", String.format("['%s','%s']", "admin", "waldo"));

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        String whenId = getThenWhenIdForProject(projectOne.getProjectId());
        RuleSetResponse ruleSetResponse = getTestHelper().setupThenTest("alert user then action test", projectContext, userContext,
                thenModuleKey, thenData, whenId);

        Map<String,String> data = new HashMap<>();
        data.put("issueKey", issueKey);
        // Fires the rule by hand, and the issueKey entry in the data ties the run to the issue
        // created above.
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);

        // The comment checks below only make sense once this reports that the rule set ran
        // successfully.
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetResponse.getId());
        Assert.assertTrue(executionSuccessful);

        Issue issue = backdoor.issues().getIssue(issueKey);
        // Exactly one comment is expected, because the alert is delivered as an issue comment that
        // mentions each user with the [~key] syntax.
        Assert.assertEquals("A comment is supposed to be added",  1L, issue.getComments().size());
        Assert.assertEquals("Body of comment doesn't match", String.format("This issue requires your attention. [~%s], [~%s]", "admin", "waldo"), issue.getComments().get(0).body);

    }

    /**
     * The setup call itself must throw, so an empty userKeys value is rejected when the rule is
     * saved, and nothing is triggered or polled.
     */
    @Test(expected = RuntimeException.class)
    public void then_fails_missing_users_to_alert() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        thenData.put("userKeys", "");

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupThenTest("alert user then action test", projectContext, userContext,
                thenModuleKey, thenData, getThenWhenIdForProject(projectOne.getProjectId()));
    }

    /**
     * Creates a plain issue with summary testIssue in the shared project and returns its key.
     */
    private String createIncidentIssue() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        return issue.key;
    }

}
