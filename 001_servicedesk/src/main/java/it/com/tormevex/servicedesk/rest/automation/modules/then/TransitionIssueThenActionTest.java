/*
 * Checks an automation action that moves an issue along the service desk workflow by the name of a
 * workflow action. The class restores an empty data set once. Before each test it creates a
 * service desk with an admin and switches the clients to that admin. Each test creates an issue,
 * moves it to "Waiting for support" first when needed, runs a rule naming one workflow action, and
 * asserts the issue's resulting status name.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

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
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

/**
 * The action requires a default service desk and then test us such functionality as
 * - transition an issue to support or customer related status
 * - transition an issue to resolved status
 */

@Category(CanAffectOtherTests.class)
public class TransitionIssueThenActionTest extends AutomationRestTest
{
    /**
     * The status names below are what the tests assert against. The action names are what the rule
     * is told to run.
     */
    private static final String WAITING_FOR_SUPPORT_STATUS = "Waiting for support";
    private static final String WAITING_FOR_CUSTOMER_STATUS = "Waiting for customer";
    private static final String RESOLVED_STATUS = "Resolved";
    private static final String RESPOND_TO_CUSTOMER_ACTION = "Respond to customer";
    private static final String RESPOND_TO_SUPPORT_ACTION = "Respond to support";
    private static final String RESOLVE_THIS_ISSUE_ACTION = "Resolve this issue";
    /**
     * Key of the transition action, used both as the rule's "action-id" and as its module key.
     */
    private static final String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:workflow-transition-action";

    private ProjectResponse projectOne;

    /**
     * Restores the empty data set once for the whole class, so each setUp builds its service desk
     * on top of that empty data.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp()
    {
        // A single service desk with an admin user, so index 0 of the project responses is the
        // only project.
        final TestDataContext testDataContext = IntegrationTestSetupGenerator.aServiceDeskWithAdminUser();
        final IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);

        // Rule setup and triggering run as "admin", the user created by this setup.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }

    @Test
    public void then_succeeds_resolve_issue()
    {
        String issueKey = createIssue();

        // Resolves the new issue straight from its initial status.
        processRule(RESOLVE_THIS_ISSUE_ACTION, issueKey);

        Assert.assertEquals("issue is supposed to be transitioned to Resolved", RESOLVED_STATUS, backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    @Test
    public void then_succeeds_respond_to_support()
    {
        String issueKey = createIssue();

        // Expects the issue to end in "Waiting for support" after "Respond to support".
        processRule(RESPOND_TO_SUPPORT_ACTION, issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for support", WAITING_FOR_SUPPORT_STATUS, backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    @Test
    public void then_succeeds_respond_to_customer()
    {
        String issueKey = createIssue();

        // "Respond to customer" is tested starting from "Waiting for support", so the issue is
        // moved there by a direct transition before the rule runs.
        transitionIssueToWaitingForSupport(issueKey);

        processRule(RESPOND_TO_CUSTOMER_ACTION, issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for customer", WAITING_FOR_CUSTOMER_STATUS, backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    /**
     * Sets up a project-scoped rule that runs as "admin" and asks for the named workflow action.
     * It fires the rule's manual trigger with the issue key and asserts that the run succeeded.
     */
    private void processRule(String workflowAction, String issueKey)
    {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        thenData.put("workflowAction", workflowAction);
        ProjectContextRequest projectContextRequest = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest runAsUserContextConfigRequest = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        // A when id unique to the project key keeps the trigger apart from the triggers of other
        // rules.
        String whenId = getUniqueWhenActionId(projectOne.getProjectKey());
        long ruleId = getTestHelper()
                .setupThenTest(
                        "transition issue then action test",
                        projectContextRequest,
                        runAsUserContextConfigRequest,
                        thenModuleKey,
                        thenData,
                        whenId
                )
                .getId();

        Map<String, String> data = new HashMap<>();
        data.put("issueKey", issueKey);

        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId,
                data);

        // Waits for the run so that the status assertion reads the issue after the transition.
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleId);

        Assert.assertTrue(executionSuccessful);
    }

    private String createIssue()
    {
        // Creates an issue in the test project with the summary "testIssue" and returns only its
        // key.
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        return issueCreateResponse.key;
    }

    private void transitionIssueToWaitingForSupport(String issueKey)
    {
        // Fetched with transitions expanded so that the helper can find a transition leading to
        // "Waiting for support", which it performs as "admin".
        final Issue issue = backdoor.issues().getIssue(issueKey, Issue.Expand.transitions);

        getTestHelper().transitionIssueToStatus(issue, WAITING_FOR_SUPPORT_STATUS, "admin");
    }
}
