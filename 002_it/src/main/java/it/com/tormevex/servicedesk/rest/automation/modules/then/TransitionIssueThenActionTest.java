/*
 * Integration tests for the workflow-transition then-action. A class rule restores an empty data
 * set; setUp builds one service desk with an admin and logs the automation and backdoor clients in
 * as admin. Each test creates an issue, and one test first moves it to "Waiting for support". The
 * test then stores and fires a rule that applies a named workflow action and checks the issue's
 * resulting status name.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class TransitionIssueThenActionTest extends AutomationRestTest {
    private static final String WAITING_FOR_SUPPORT_STATUS = "Waiting for support";
    public static final String WAITING_FOR_CUSTOMER_STATUS = "Waiting for customer";
    public static final String RESOLVED_STATUS = "Resolved";
    public static final String RESPOND_TO_CUSTOMER_ACTION = "Respond to customer";
    public static final String RESPOND_TO_SUPPORT_ACTION = "Respond to support";
    public static final String RESOLVE_THIS_ISSUE_ACTION = "Resolve this issue";
    private static final String whenId = "thenSucceedsWhen";
    /**
     * Module key of the transition action, used both as the then-data "action-id" and as the
     * module key passed to setupThenTest.
     */
    private static final String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:workflow-transition-action";

    private TestDataContext testDataContext;
    private ProjectResponse projectOne;
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.aServiceDeskWithAdminUser();

        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);


        // Option.none() passes no value for the second argument of as.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }

    @Test
    public void then_succeeds_resolve_issue() {
        String issueKey = createIssue();

        // The literal equals RESOLVE_THIS_ISSUE_ACTION; the action should move a new issue to
        // "Resolved".
        processRule("Resolve this issue", issueKey);

        Assert.assertEquals("issue is supposed to be transitioned to Resolved",
                RESOLVED_STATUS,
                backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    @Test
    public void then_succeeds_respond_to_support() {
        String issueKey = createIssue();

        // Applied to a freshly created issue, this action is expected to leave it in "Waiting for
        // support".
        processRule("Respond to support", issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for support",
                WAITING_FOR_SUPPORT_STATUS,
                backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    @Test
    public void then_succeeds_respond_to_customer() {
        String issueKey = createIssue();
        // The issue is moved to "Waiting for support" first, and "Respond to customer" is then
        // expected to bring it to "Waiting for customer".
        transitionIssueToWaitingForSupport(issueKey);

        processRule("Respond to customer", issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for customer",
                WAITING_FOR_CUSTOMER_STATUS,
                backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    /**
     * The when id here is whenId plus the project id with no separator, e.g.
     * "thenSucceedsWhen10001". The same string is used to store the rule and to trigger it, so the
     * trigger reaches this rule.
     */
    private void processRule(String workflowAction, String issueKey) {
        final Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        thenData.put("workflowAction", workflowAction);

        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupThenTest("transition issue then action test", projectContext, userContext, thenModuleKey, thenData, whenId + projectOne.getProjectId());

        final Map<String, Object> data = Maps.newHashMap();
        data.put("issueKey", issueKey);

        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId + projectOne.getProjectId(), data);
    }

    private String createIssue() {
        // Only the key is returned; the tests read status through the backdoor again after the
        // rule runs.
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        return issue.key;
    }

    private void transitionIssueToWaitingForSupport(String issueKey) {
        // Fetched with transitions expanded, which the helper is given along with the target
        // status name and "admin".
        Issue issue = backdoor.issues().getIssue(issueKey, Issue.Expand.transitions);
        getTestHelper().transitionIssueToStatus(issue, WAITING_FOR_SUPPORT_STATUS, "admin");
    }

}
