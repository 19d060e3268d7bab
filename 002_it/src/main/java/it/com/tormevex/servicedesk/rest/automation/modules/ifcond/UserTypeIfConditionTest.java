/*
 * Integration tests for the service desk user-role if-condition in automation rules. A class rule
 * restores an empty data set once per class. setUp then builds an ITIL service desk with several
 * named users before every test and keeps the first project's response and id. Each test creates
 * an issue as a chosen user and puts a userRoleType value into the condition config. It passes the
 * issue key, and sometimes a current user key, to processRule, which registers the rule and fires
 * a manual trigger. Each test then asserts whether the rule's action ran.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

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
 * Unlike the fixture-based tests, this class depends on data restored by the class rule and on
 * users created in setUp.
 */
public class UserTypeIfConditionTest extends AutomationRestTest {

    private TestDataContext testDataContext;
    private ProjectResponse projectOne;
    private Long projectOneId;

    /**
     * Runs once for the whole class through the backdoor, before any setUp call.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor,
            SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        // Runs before every test, so each test gets the project and users created afresh by this
        // call.
        testDataContext = IntegrationTestSetupGenerator.aITILServiceDeskWithAdminAndPatriciaAndWaldoAndRonald();
        // Adds a user "phb" with password "phb" on top of the generated users.
        testDataContext.createUser("phb").password("phb").fullName("Pointy Haired Boxx").email("Pointy Haired Boxx");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // Only the first project response is used; its id feeds the when id and the action id.
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();
    }

    @Test
    public void if_succeeds_customer_user_type_matches() {
        // The automation and backdoor clients act as admin, so the issue below is created by
        // admin.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        // The reporter is changed to waldo after creation, so the issue's reporter is not the
        // creating admin.
        ResourceRef reporter = ResourceRef.withName("waldo");
        IssueFields fields = new IssueFields().reporter(reporter);
        backdoor.issues().setIssueFields(issue.key(), fields);

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");

        Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        // The user the condition judges is given as waldo through the message data.
        ruleMessageData.put("currentUserUserKey", "waldo");
        processRule(ifData, ruleMessageData);

        Assert.assertTrue("The customer user type does not match",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_non_customer_user_type_matches() {
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        // The reporter stays as the creating admin here; only the message data names waldo.
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "non_customer");

        Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        ruleMessageData.put("currentUserUserKey", "waldo");
        processRule(ifData, ruleMessageData);

        Assert.assertTrue("The non_customer user type does not match",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_agent_user_type_matches() {
        // Acting as patricia; no current user key is added to the message data in this test.
        getAutomationClient().as("patricia", Option.none());
        getBackdoorClient().as("patricia", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        // Expects the "agent" role type to match when the action runs in patricia's context.
        ifData.put("userRoleType", "agent");

        Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        processRule(ifData, ruleMessageData);

        Assert.assertTrue("The agent user type does not match",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    @Test
    public void if_succeeds_agent_user_type_not_match_customer() {
        // The set-up matches the agent test except for the role type, so a false result comes from
        // "customer" not matching.
        getAutomationClient().as("patricia", Option.none());
        getBackdoorClient().as("patricia", Option.none());
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        Map<String, String> ifData = new HashMap<>();
        ifData.put("userRoleType", "customer");

        Map<String, Object> ruleMessageData = new HashMap<>();
        ruleMessageData.put("issueKey", issue.key);
        processRule(ifData, ruleMessageData);

        Assert.assertFalse("The agent user type is not supposed to match customer",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(projectOneId.toString())));
    }

    /**
     * Both maps are built by the caller: ifData configures the condition and ruleMessageData
     * becomes the trigger message.
     */
    private void processRule(Map<String, String> ifData, Map<String, Object> ruleMessageData) {
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-user-role-if-condition";
        // Example: for project id 10000 the when id is "ifSucceedsWhen10000", the same for every
        // test in a run.
        String whenId = "ifSucceedsWhen" + projectOneId;
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOneId);
        // The rule's run-as context is the admin user, whichever user the test acts as.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The action id registered here is the same id the tests later pass to actionWasTriggered.
        getTestHelper().setupIfTest("User type if condition test succeeds", projectContext, userContext, ifModuleKey, ifData,
                whenId, getUniqueIfActionId(projectOneId.toString()));
        // Fires the test-utils manual trigger with the given message, after which the condition
        // decides whether the action runs.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, ruleMessageData);
    }

}
