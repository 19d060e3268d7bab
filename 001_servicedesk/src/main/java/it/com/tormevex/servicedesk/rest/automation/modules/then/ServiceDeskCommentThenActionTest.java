/*
 * Checks an automation comment action that is meant to comment on an issue when an issue linked to
 * it is resolved. Before each test the class restores an empty data set and creates two service
 * desks with an admin. Each test creates one issue in each project and resolves the first, linking
 * the two only in the first test. It then runs a rule scoped to the second project with both issue
 * keys in the trigger data. The first test expects exactly one comment on the second issue, and
 * the second test expects none.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class ServiceDeskCommentThenActionTest extends AutomationRestTest
{
    /**
     * Base for the trigger id. processRule appends the project id.
     */
    private static final String whenId = "thenSucceedsWhen";

    /**
     * Clients built from the environment data, used for workflow transitions, for fetching issues
     * with their transitions expanded, and for creating links.
     */
    private final TransitionsClient transitionsClient = new TransitionsClient(environmentData());
    private final IssueClient issueClient = new IssueClient(environmentData());
    private final LinkIssueClient linkIssueClient = new LinkIssueClient(environmentData());
    private IntegrationTestSetupResponse setupData;

    /**
     * Restores the empty data set once for the whole class. The RuleChain holds only that one
     * rule.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setup()
    {
        // Builds two service desks. Index 0 is the project of the linked issue and index 1 the
        // project where the rule runs and the comment is expected.
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void action_triggered_if_provided_comment_and_comment_type_correctly()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String projectOneKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        String projectTwoKey = setupData.getProjectSetupResponses().get(1).getProjectKey();
        long projectTwoId = setupData.getProjectSetupResponses().get(1).getProjectId();

        // The linked issue lives in project one and the commented issue in project two, so the
        // rule works across projects.
        Issue linkedIssue = createIssue(projectOneKey);
        Issue issue = createIssue(projectTwoKey);
        // The link is made before the resolve, so the issues are already linked when the linked
        // issue reaches Resolved.
        linkIssue(linkedIssue, issue);
        transitionLinkedIssueToResolved(linkedIssue);
        // Passes comment type "internal" with the text "Some comment".
        processRule(issue, linkedIssue, "Some comment", "internal", projectTwoId);
        // Re-fetch the issue to see the comment added by the rule
        issue = issueClient.get(issue.key, Issue.Expand.transitions);

        // Checking for exactly one comment also fails if the action adds a duplicate comment.
        Assert.assertTrue("The action will triggered if provided comment and comment type internal correctly'",
                issue.getComments().size() == 1);
    }

    @Test
    public void action_not_triggered_if_there_is_no_linked()
    {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String projectOneKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        String projectTwoKey = setupData.getProjectSetupResponses().get(1).getProjectKey();
        long projectTwoId = setupData.getProjectSetupResponses().get(1).getProjectId();

        Issue issueOne = createIssue(projectOneKey);
        Issue issueTwo = createIssue(projectTwoKey);
        // Still resolved, so a missing link is the only thing that differs from the first test.
        transitionLinkedIssueToResolved(issueOne);
        processRule(issueTwo, issueOne, "Some comment", "internal", projectTwoId);
        issueTwo = issueClient.get(issueTwo.key, Issue.Expand.transitions);

        // Zero comments means the action skipped the unlinked issue, while processRule still
        // demanded a successful run.
        Assert.assertTrue("The action will not triggered if there is no link between 2 issues'", issueTwo.getComments().size() == 0);

    }

    /**
     * Needs an issue fetched with its transitions expanded, as createIssue returns it. It picks a
     * transition whose target status is named "Resolved", taking any one of them if there are
     * several, and fails the test when there is none.
     */
    private void transitionLinkedIssueToResolved(final Issue linkedIssue)
    {
        IssueUpdateRequest request = new IssueUpdateRequest();
        Set<IssueTransitionsMeta.Transition> resolvedTransitions = linkedIssue.transitions.stream().filter(trans -> trans.to.name().equals("Resolved")).collect(Collectors.toSet());
        if (resolvedTransitions.isEmpty())
        {
            Assert.fail("No resolved transition found");
        }
        else
        {
            int resolvedTransitionId = resolvedTransitions.iterator().next().id;
            request.transition(ResourceRef.withId(String.valueOf(resolvedTransitionId)));

            // The response of the transition call is not checked here, so a rejected transition
            // would only show up in the later comment count.
            transitionsClient.postResponse(linkedIssue.key, request);
        }
    }

    private void linkIssue(final Issue problemIssue, final Issue incidentIssue)
    {
        // Link of type "Blocks" with the first argument as the first issue reference and the
        // second argument as the second.
        LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id), ResourceRef.withId(incidentIssue.id), null);
        linkIssueClient.linkIssues(linkRequest);
    }

    private Issue createIssue(final String projectKey)
    {
        // Creates the issue with the arguments "Issue" and "admin" as given. It is fetched again
        // because the create response carries no transitions, and transitionLinkedIssueToResolved
        // needs them.
        IssueCreateResponse issueCreateResponse = backdoor.issues().createIssue(projectKey, "Issue", "admin");
        return issueClient.get(issueCreateResponse.key, Issue.Expand.transitions);
    }

    /**
     * Sets up a rule scoped to the given project that runs as "admin" and adds the given comment
     * and comment type. It then triggers the rule with both issue keys and waits for the run.
     */
    private void processRule(final Issue issue, final Issue linkedIssue, final String comment, final String commentType, final long projectId)
    {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action");
        thenData.put("comment", comment);
        thenData.put("commentType", commentType);
        String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action";
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        // For example, project id 10001 gives "thenSucceedsWhen-10001", so rules in different
        // projects get separate triggers.
        String uniqueWhenId = whenId + "-" + projectId;
        long ruleSetId = getTestHelper().setupThenTest(
                "Comment then action test",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action",
                thenData,
                uniqueWhenId).getId();

        Map<String, String> data = new HashMap<>();
        // The linked issue's key is passed under its own key next to "issueKey", so the action can
        // find the linked issue.
        data.put("com.automation.linked.issueKey", linkedIssue.key);
        data.put("issueKey", issue.key);

        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                uniqueWhenId,
                data);

        // A run that is not reported as successful throws, so both tests demand a successful run
        // whatever the comment outcome.
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetId);
        if (!executionSuccessful)
        {
            throw new AssertionError("Automation rule did not run successfully");
        }
    }
}
