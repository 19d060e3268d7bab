package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.ABPLicenseEnabledDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 *
 * Tests the Transition Issue action
 *
 */
public class TransitionIssueThenActionTest extends AutomationRestTest {
    /**
     * The same id is given to setupThenTest and to triggerWhen, so the manual trigger reaches only
     * the rule registered under it.
     */
    private static final String whenId = "thenSucceedsWhen";
    /**
     * Serves both as the module installed as the rule's action and as the "action-id" value in the
     * action data.
     */
    private static final String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:workflow-transition-action";

    private final TransitionsClient transitionsClient = new TransitionsClient(getEnvironmentData());

    @Rule
    public TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, ABPLicenseEnabledDataSet.INSTANCE);


    /**
     * Tests the resolve issue action: <br/>
     * Given a newly created issue <br/>
     * When the rule is run with an action param set to Resolve this issue <br/>
     * Then the issue transitions to Resolved<br/>
     */
    @Test
    public void then_succeeds_resolve_issue() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String issueKey = createIncidentIssue(); //issue is in the new state

        processRule("Resolve this issue", issueKey);

        // Compares the status display name exactly, including case.
        Assert.assertEquals("issue is supposed to be transitioned to Resolved", "Resolved", backdoor.issues().getIssue(issueKey).fields.status.name());
    }

    /**
     * Tests the respond to support action: <br/>
     * Given a newly created issue <br/>
     * When the rule is run with an action param set to Respond to support <br/>
     * Then the issue transitions to Waiting For Support<br/>
     */
    @Test
    public void then_succeeds_respond_to_support() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String issueKey = createIncidentIssue(); //issue is in the new state

        processRule("Respond to support", issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for support", "Waiting for Support", backdoor.issues().getIssue(issueKey).fields.status.name());

    }

    /**
     * Tests the respond to customer action: <br/>
     * Given that the issue is in the Waiting for Support status <br/>
     * When the rule is run with an action param set to Respond to Customer <br/>
     * Then the issue transitions to Waiting For Customer<br/>
     */
    @Test
    public void then_succeeds_respond_to_customer() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String issueKey = createIncidentIssue(); //issue is in the new state
        // Respond to Customer is exercised from Waiting for Support, so the issue is moved there
        // before the rule runs.
        transitionIssueToWaitingForSupport(issueKey);

        processRule("Respond to Customer", issueKey);

        Assert.assertEquals("issue is supposed to be in waiting for customer", "Waiting for Customer", backdoor.issues().getIssue(issueKey).fields.status.name());

    }

    /**
     * Processes a rule with the specified thenData and executes the rule immediately
     */
    private void processRule(String workflowAction, String issueKey) {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", thenModuleKey);
        thenData.put("workflowAction", workflowAction);

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(10100L);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupThenTest("transition issue then action test", projectContext, userContext, thenModuleKey, thenData, whenId);

        Map<String, Object> data = Maps.newHashMap();
        data.put("issueKey", issueKey);

        // The issueKey in the payload selects the issue the transition is applied to.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);
    }

    /**
     * Creates a new Issue in the ONE project
     *
     * @return the key of the issue
     */
    private String createIncidentIssue() {
        IssueCreateResponse issue = backdoor.issues().createIssue("ONE", "testIssue");
        return issue.key;
    }

    private void transitionIssueToWaitingForSupport(String issueKey) {
        Issue issue = backdoor.issues().getIssue(issueKey, Issue.Expand.transitions);
        IssueUpdateRequest request = new IssueUpdateRequest();
        // Takes the second transition listed for the issue's current status, so this depends on
        // the workflow's ordering; if another transition takes that slot, the issue ends up in a
        // different status.
        request.transition(ResourceRef.withId(String.valueOf(issue.transitions.get(1).id)));
        transitionsClient.postResponse(issue.key, request);
    }

}
