/*
 * Integration tests for the issue-commented when handler. setUp builds two service desks with an
 * admin and an extra user, then switches both clients to admin. Each test registers a when-test
 * rule set scoped to the first project, posts comments through the REST comment client, and reads
 * the messages recorded under that project's unique when action id. The tests cover one message
 * per comment, no message for a comment on the second project's issue, and no message when the
 * rule runs as the extra user. The action id is built from the same project id at setup and at
 * lookup, so both refer to the same results.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public final class IssueCommentedWhenHandlerTest extends AutomationRestTest {
    /**
     * Complete module key of the when handler under test, passed to every setupWhenTest call in
     * this class.
     */
    static final String ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler";

    /**
     * The field is static, yet setUp reassigns it at the start of every test, so it always holds
     * the current test's data context.
     */
    private static TestDataContext testDataContext;
    private ProjectResponse projectOne;
    private Long projectOneId;
    private ProjectResponse projectTwo;

    private CommentClient commentClient = new CommentClient(getEnvironmentData());

    /**
     * The chain holds only the data-restore rule, which runs once for the class; setUp then adds
     * fresh test data before each test.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
        new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        // The extra user is added to the context before buildData so it is created along with the
        // rest; the permission test runs the rule as this user.
        testDataContext.createUser("ronald").password("ronald").fullName("ronald").email("ronald@example.com");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();
        // The second project is used only to produce an issue outside the rule's project scope.
        projectTwo = integrationTestSetupResponse.getProjectSetupResponses().get(1);

        // Both clients act as admin for rule setup and result lookup in every test.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }


    @Test
    public void when_triggers_on_issue_commented() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        // The handler is configured with an empty when data map in all three tests.
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupWhenTest(
            String.format("Issue commented with %s user", "admin"),
            projectContext,
            userContext,
            ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        // Three comments are posted in sequence, so three messages are expected, each checked by
        // position against the same issue key.
        commentIssue(issue.key(), "This is a comment 1");
        commentIssue(issue.key(), "This is a comment 2");
        commentIssue(issue.key(), "This is a comment 3");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOneId.toString()));

        Assert.assertEquals("3 comments added, expect 3 messages sent",3, results.size());
        Assert.assertEquals("Message 1 must contains correct issueKey", issue.key(), results.get(0).getData().get("issueKey"));
        Assert.assertEquals("Message 2 must contains correct issueKey", issue.key(), results.get(1).getData().get("issueKey"));
        Assert.assertEquals("Message 3 must contains correct issueKey", issue.key(), results.get(2).getData().get("issueKey"));
    }

    @Test
    public void when_does_not_trigger_on_issue_commented_of_different_project() {
        // The issue belongs to projectTwo while the rule is scoped to projectOne, so commenting on
        // it must not produce a message.
        IssueCreateResponse issue = backdoor.issues().createIssue(projectTwo.getProjectKey(), "testIssue");
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupWhenTest(
            String.format("Issue commented with %s user", "admin"),
            projectContext,
            userContext,
            ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        commentIssue(issue.key(), "This is a comment 1");

        // projectOne.getProjectId() is the same value as projectOneId, so this reads the results
        // the rule was registered under.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOne.getProjectId().toString()));

        Assert.assertEquals("There must be no messages sent", 0, results.size());
    }

    @Test
    public void when_does_not_trigger_on_issue_created_if_no_permission() {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOneId);
        // Same project scope as the first test, but the rule runs as the extra user created in
        // setUp; zero messages are expected.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("ronald");

        getTestHelper().setupWhenTest(
            String.format("Issue commented with %s user", "ronald"),
            projectContext,
            userContext,
            ISSUE_COMMENTED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        commentIssue(issue.key(), "This is a comment 1");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOneId.toString()));

        Assert.assertEquals("There must be no messages sent", 0, results.size());
    }

    /**
     * Posts a plain comment with no properties; the callers ignore the returned response.
     */
    private Response<Comment> commentIssue(String issueKey, String comment) {
        Comment newComment = new Comment();
        newComment.body = comment;
        return commentClient.post(issueKey, newComment);
    }
}
