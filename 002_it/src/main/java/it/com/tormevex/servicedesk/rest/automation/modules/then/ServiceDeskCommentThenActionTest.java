/*
 * Integration tests for the comment then-action, which depends on a linked issue. A class rule
 * restores an empty data set and then enables three feature flags; setup builds two service desks
 * with an admin user. Each test creates one issue in each project and resolves the project-one
 * issue. Only the first test links the two issues with "Blocks" before that. processRule then
 * stores a comment rule in project two and fires it with both issue keys. The test counts comments
 * on the project-two issue: one when the issues are linked, none when they are not.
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
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class ServiceDeskCommentThenActionTest extends AutomationRestTest {
    /**
     * Base of the when id; processRule appends "-" and the project id, e.g.
     * "thenSucceedsWhen-10001".
     */
    private static final String whenId = "thenSucceedsWhen";
    /**
     * Testkit clients built from the environment data, used to transition, read and link issues.
     */
    private final TransitionsClient transitionsClient = new TransitionsClient(getEnvironmentData());
    private final IssueClient issueClient = new IssueClient(getEnvironmentData());
    private final LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());
    private IntegrationTestSetupResponse setupData;

    /**
     * outerRule makes the data restore the outer step, so the feature flags are set inside it,
     * after the restore has run.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(
                    "sd.automation.issue.linked.phase1",
                    "sd.automation.if.issue.link.type.phase2",
                    "sd.automation.then.linked.issue.comment.phase3"
            )));

    @Before
    public void setup() {
        // Builds two service desks; the tests read them back by index 0 and 1.
        final IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void action_triggered_if_provided_comment_and_comment_type_correctly() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String projectOneKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        String projectTwoKey = setupData.getProjectSetupResponses().get(1).getProjectKey();
        long projectTwoId = setupData.getProjectSetupResponses().get(1).getProjectId();

        Issue linkedIssue = createIssue(projectOneKey);
        Issue issue = createIssue(projectTwoKey);

        // The link is made before the resolve transition and before the rule fires.
        linkIssue(linkedIssue, issue);
        transitionLinkedIssueToResolved(linkedIssue);
        processRule(issue, linkedIssue, "Some comment", "internal", projectTwoId);
        // Fetched again because the copy from createIssue was read before the comment could exist.
        issue = issueClient.get(issue.key, Issue.Expand.transitions);
        Assert.assertTrue("The action will triggered if provided comment and comment type internal correctly'",
                issue.getComments().size() == 1);
    }

    @Test
    public void action_not_triggered_if_there_is_no_linked() {
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        String projectOneKey = setupData.getProjectSetupResponses().get(0).getProjectKey();
        String projectTwoKey = setupData.getProjectSetupResponses().get(1).getProjectKey();
        long projectTwoId = setupData.getProjectSetupResponses().get(1).getProjectId();

        Issue issueOne = createIssue(projectOneKey);
        Issue issueTwo = createIssue(projectTwoKey);

        // Same steps as the first test but with no link made; the linked key is still sent in the
        // trigger payload.
        transitionLinkedIssueToResolved(issueOne);
        processRule(issueTwo, issueOne, "Some comment", "internal", projectTwoId);
        issueTwo = issueClient.get(issueTwo.key, Issue.Expand.transitions);
        Assert.assertTrue("The action will not triggered if there is no link between 2 issues'",
                issueTwo.getComments().size() == 0);
    }

    /**
     * Needs the issue's transitions to be loaded, which createIssue ensures by expanding them. It
     * keeps the transitions whose target status is named "Resolved" and fails the test if there
     * are none. If several match, whichever the Set iterator yields first is posted.
     */
    private void transitionLinkedIssueToResolved(Issue linkedIssue) {
        final IssueUpdateRequest request = new IssueUpdateRequest();
        Set<IssueTransitionsMeta.Transition> resolvedTransitions = linkedIssue.transitions.stream().filter(trans -> trans.to.name().equals("Resolved")).collect(Collectors.toSet());
        if (resolvedTransitions.isEmpty()) {
            Assert.fail("No resolved transition found");
        } else {
            int resolvedTransitionId = resolvedTransitions.iterator().next().id;
            request.transition(ResourceRef.withId(String.valueOf(resolvedTransitionId)));
            transitionsClient.postResponse(linkedIssue.key, request);
        }

    }

    /**
     * Links the two issues with the link type named "Blocks", passing them by id in the order
     * given and null as the fourth argument.
     */
    private void linkIssue(final Issue problemIssue, final Issue incidentIssue) {
        final LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withId(problemIssue.id),
                ResourceRef.withId(incidentIssue.id),
                null
        );
        linkIssueClient.linkIssues(linkRequest);
    }

    private Issue createIssue(String projectKey) {
        // Re-reads the new issue with transitions expanded, because
        // transitionLinkedIssueToResolved reads its transitions list.
        final IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(projectKey, "Issue", "admin");
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    /**
     * Stores the comment rule in the given project, run as "admin", with the comment text and
     * comment type as then-data. It then fires the manual when trigger under the same unique id.
     */
    private void processRule(Issue issue, Issue linkedIssue, String comment, String commentType, long projectId) {
        final Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action");
        thenData.put("comment", comment);
        thenData.put("commentType", commentType);
        final String thenModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action";
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        final String uniqueWhenId = whenId + "-" + projectId;
        getTestHelper().setupThenTest("Comment then action test", projectContext, userContext, thenModuleKey, thenData, uniqueWhenId);
        final Map<String, Object> data = Maps.newHashMap();
        // The linked issue key travels in the payload under its own key, next to the issueKey the
        // rule acts on.
        data.put("com.automation.linked.issueKey", linkedIssue.key);
        data.put("issueKey", issue.key);
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", uniqueWhenId, data);
    }
}
