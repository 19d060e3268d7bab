/*
 * Integration tests for the service desk automation user-type if condition, each run against a
 * freshly restored empty instance. setUp builds a service desk project with several users. Each
 * test creates an issue, then calls processRule with the condition's userRoleType setting and the
 * rule message data. processRule registers a rule whose when trigger is fired manually and whose
 * action id is unique per project. The test can then ask the automation backdoor whether that
 * action ran: a run action means the condition passed, and a skipped one means it failed.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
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

/**
 * Tests the {@code UserTypeIfCondition}.
 */
public class UserTypeIfConditionTest extends AutomationRestTest {
    /**
     * Built anew in each setUp; holds the user and project definitions that are sent to the setup
     * backdoor.
     */
    private TestDataContext testDataContext;
    /**
     * The project the tests run against; its id keys both the when trigger id and the unique
     * action id used in processRule.
     */
    private ProjectResponse projectOne;
    private Long projectOneId;

    /**
     * Restores the empty data set once for the whole class, so every test's setUp builds on the
     * same blank instance.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.aITILServiceDeskWithAdminAndPatriciaAndWaldoAndRonald();

        testDataContext.createUser("phb").password("phb").fullName("Pointy Haired Boxx").email("Pointy Haired Boxx");

        // Creates all the defined data on the server in one call; the response at index 0 is taken
        // as the project under test.
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();
    }

    @Test
    public void if_succeeds_customer_user_type_matches() {
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        // The reporter is set after creation, so the issue's reporter matches the user key also
        // sent as currentUserUserKey below.
        final ResourceRef reporter = ResourceRef.withName("waldo");
        final IssueFields fields = new IssueFields().reporter(reporter);
        backdoor.issues().setIssueFields(issue.key(), fields);

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");
        // Message data is handed to the manual when trigger: issueKey names the issue the rule
        // runs on, and currentUserUserKey is sent alongside it.
        final Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        ruleMessageData.put("currentUserUserKey", "waldo");

        processRule(ifData, ruleMessageData);
        // Passes only if the unique action was recorded as triggered, which needs the if condition
        // to accept the configured user type.
        Assert.assertTrue("The customer user type does not match", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_non_customer_user_type_matches() {
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "non_customer");
        final Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        ruleMessageData.put("currentUserUserKey", "waldo");

        processRule(ifData, ruleMessageData);
        Assert.assertTrue("The non_customer user type does not match", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_agent_user_type_matches() {
        getAutomationClient().as("patricia", Option.none());
        getBackdoorClient().as("patricia", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "agent");
        final Map<String, Object> ruleMessageData = new HashMap<>();
        // No currentUserUserKey is sent here, unlike the customer tests; instead both clients are
        // set to act as the agent user above.
        ruleMessageData.put("issueKey", issue.key);

        processRule(ifData, ruleMessageData);
        Assert.assertTrue("The agent user type does not match", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_agent_user_type_not_match_customer() {
        getAutomationClient().as("patricia", Option.none());
        getBackdoorClient().as("patricia", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");
        final Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);

        processRule(ifData, ruleMessageData);
        // The rule still runs, but the action must not be recorded, because the condition is set
        // to customer while the acting user is an agent.
        Assert.assertFalse("The agent user type is not supposed to match customer", getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    private void processRule(final Map<String, String> ifData, final Map<String, Object> ruleMessageData) {
        // Plugin module key of the if condition under test, passed to setupIfTest together with
        // the ifData settings.
        final String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-user-role-if-condition";
        // Trigger id derived from the project id, e.g. project id 10000 gives ifSucceedsWhen10000;
        // triggerWhen below must use the same id.
        final String whenId = "ifSucceedsWhen" + projectOneId;

        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOneId);
        // The rule itself runs as admin, whichever user the clients act as in the calling test.
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupIfTest("User type if condition test succeeds", projectContext, userContext, ifModuleKey, ifData, whenId,
                                    getUniqueIfActionId(projectOneId.toString()));

        // Fires the manual when from the test utilities plugin with the message data; it must come
        // after setupIfTest, because the trigger id has to be configured first.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, ruleMessageData);
    }
}
