/*
 * Integration tests that check the service desk comment action in automation rules adds a comment
 * to an incident only when the incident is linked to a problem. Each test creates a problem issue
 * and an incident through the backdoor, links them with a "Blocks" link or not, and moves the
 * problem through one workflow transition. It then registers a rule whose then-action is the
 * comment action and fires it with a manual trigger. Finally it reads the incident back and counts
 * its comments. The class rule restores the data set once for the class, and the before-step
 * switches on feature flags before every test.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Pair;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.ABPLicenseEnabledDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ServiceDeskCommentThenActionTest extends AutomationRestTest
{
    /**
     * One id ties the rule registered in setupThenTest to the triggerWhen call that fires it, so
     * both must use this same value.
     */
    private static final String whenId = "thenSucceedsWhen";

    private final TransitionsClient transitionsClient = new TransitionsClient(getEnvironmentData());
    private final IssueClient issueClient = new IssueClient(getEnvironmentData());
    private final LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    /**
     * Runs once for the whole class, so issues created by one test are still present when the next
     * test runs.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, ABPLicenseEnabledDataSet.INSTANCE);

    @Before
    public void setUpTest()
    {
        // Each of the three flags is enabled site-wide before every test, ahead of any rule being
        // set up or fired.
        backdoor.darkFeatures().enableForSite("sd.automation.issue.linked.phase1.enabled");
        backdoor.darkFeatures().enableForSite("sd.automation.if.issue.link.type.phase2.enabled");
        backdoor.darkFeatures().enableForSite("sd.automation.then.linked.issue.comment.phase3.enabled");
    }

    @Test
    public void action_triggered_if_provided_comment_and_comment_type_correctly()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        //Create Problem Issue
        Issue problemIssue = createProblemIssue();

        //Create Incident Issue
        Issue incidentIssue = createIncidentIssue();

        //LinkRequest
        linkProblemIncident(problemIssue, incidentIssue);

        //Bring the Problem issue into the "Resolved" status
        transitionProblemToResolved(problemIssue);

        // The comment text and the "internal" type are passed into the action's configuration map,
        // not written to the issue directly.
        processRule(incidentIssue, problemIssue, "Some comment", "internal");

        // The incident is fetched again because the copy held since creation predates the rule's
        // action and shows no comments.
        incidentIssue = issueClient.get(incidentIssue.key, Issue.Expand.transitions);

        // Requires exactly one comment, so a run that added the comment twice would fail as well
        // as one that added none.
        Assert.assertTrue("The action will triggered if provided comment and comment type internal correctly'",
                incidentIssue.getComments().size() == 1);
    }

    @Test
    public void action_not_triggered_if_there_is_no_linked()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        //Create Problem Issue
        Issue problemIssue = createProblemIssue();

        //Create Incident Issue
        Issue incidentIssue = createIncidentIssue();

        //Bring the Problem issue into the "Resolved" status
        transitionProblemToResolved(problemIssue);

        // Same rule and trigger data as the linked case; the only difference is that
        // linkProblemIncident is not called.
        processRule(incidentIssue, problemIssue, "Some comment", "internal");

        incidentIssue = issueClient.get(incidentIssue.key, Issue.Expand.transitions);

        // Zero comments is the expected result without a link between the two issues.
        Assert.assertTrue("The action will not triggered if there is no link between 2 issues'",
                incidentIssue.getComments().size() == 0);
    }

    private void transitionProblemToResolved(Issue problemIssue)
    {

        IssueUpdateRequest request = new IssueUpdateRequest();
        // Takes the second transition in the list fetched when the issue was created, so the
        // result depends on the workflow's ordering; a list shorter than two throws.
        request.transition(ResourceRef.withId(String.valueOf(problemIssue.transitions.get(1).id)));
        transitionsClient.postResponse(problemIssue.key, request);

    }

    private Pair<String, String> linkProblemIncident(Issue problemIssue, Issue incidentIssue)
    {
        LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id),
                ResourceRef.withId(incidentIssue.id), null);
        linkIssueClient.linkIssues(linkRequest);
        return Pair.pair("10000", "inward");
    }

    private Issue createIncidentIssue()
    {
        // The transitions expansion is what later lets transitionProblemToResolved find a
        // transition id without another request.
        IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue("ONE", "IncidentIssue");
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue()
    {
        IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue("PURCH", "ProblemIssue");
        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    private void processRule(Issue incidentIssue, Issue problemIssue, String comment, String commentType)
    {
        Map<String, String> thenData = Maps.newHashMap();
        // This action-id is the same module key passed as thenModuleKey below.
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action");
        thenData.put("comment", comment);
        thenData.put("commentType", commentType);

        String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin" +
                ":servicedesk-comment-action";

        // The rule is scoped to the project context with id 10100 and runs as the "admin" user.
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(10100L);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupThenTest("Comment then action test",
                projectContext, userContext, thenModuleKey, thenData, whenId);

        Map<String, Object> data = Maps.newHashMap();
        // The linked-issue key points at the problem while issueKey names the incident that should
        // receive the comment.
        data.put("com.automation.linked.issueKey", problemIssue.key);
        data.put("issueKey", incidentIssue.key);

        // The test-utils manual trigger fires the when-handler registered under whenId, carrying
        // the two issue keys in its data.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation." +
                "servicedesk-automation-testutils-plugin:manual-when", whenId, data);
    }
}
