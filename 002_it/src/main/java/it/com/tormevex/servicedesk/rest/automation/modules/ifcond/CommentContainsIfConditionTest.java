/*
 * Integration tests for the comment string matcher if-condition of the automation plugin, each
 * posting one comment and checking whether the rule's action ran. A test builds match settings
 * (matchString and, optionally, isCaseSensitive). Then baseCommentContainIfConditionSetup creates
 * an issue as the admin fixture, comments on it, creates a rule set wired to WHEN_ID and
 * ACTION_ID, and fires the manual trigger with the comment id. The assertion asks the automation
 * backdoor whether ACTION_ID ran, and the finally block deletes the rule set so later tests in the
 * shared project start without it.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CommentContainsIfConditionTest extends AutomationRestTest
{
    // Posts comments over REST; built from the environment data when each test instance is
    // created.
    private CommentClient commentClient = new CommentClient(getEnvironmentData());

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    // Depends on the admin fixture, which holds both the administrator and agent roles in this
    // project.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    // Module key of the condition under test; processRule passes it to setupIfTest as the rule's
    // if-condition.
    private static final String IF_MODULE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:comment-string-matcher-if-condition";
    // WHEN_ID names the trigger that processRule fires, and ACTION_ID names the action whose run
    // the tests check. Both are constants, so every test in this class reuses the same ids and
    // relies on its rule set being deleted afterwards.
    private static final String WHEN_ID = "ifSucceedsWhen";
    private static final String ACTION_ID = "if-test-action";

    @Test
    public void if_succeeds_comment_contains_case_sensitive_matches()
    {
        // "Test" occurs with exactly this case in "This is a Test comment", so the case-sensitive
        // match should run the action.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "Test");
        ifData.put("isCaseSensitive", "true");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a Test comment", ifData);
        try
        {
            Assert.assertTrue("comment is supposed to match (with case sensitivity on)", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            // Deletion runs whether or not the assertion passes.
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_case_insensitive_matches()
    {
        // "test" appears only as "TEST" in the comment, so the action runs only if case is
        // ignored, as isCaseSensitive=false asks.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "test");
        ifData.put("isCaseSensitive", "false");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);
        try
        {
            Assert.assertTrue("comment is supposed to match (with case sensitivity off)", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_without_case_insensivity_defined_matches()
    {
        // There is no isCaseSensitive entry, but the comment holds "TEST" in the same case, so the
        // match holds whatever default the condition applies when the flag is absent.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "TEST");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);
        try
        {
            Assert.assertTrue("comment is supposed to match (without case sensitivity defined)", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_not_match()
    {
        // "randomString" is absent from the comment in any case, so even with case ignored the
        // action must not run.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "randomString");
        ifData.put("isCaseSensitive", "false");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);
        try
        {
            Assert.assertFalse("comment is supposed to NOT match", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    // Runs the shared steps in order: switch the clients to admin, create the issue and comment,
    // then build the rule and fire it. The returned rule set is what the caller deletes.
    private RuleSetResponse baseCommentContainIfConditionSetup(String comment, Map<String, String> ifData)
    {
        // Both the automation and backdoor clients act as the admin fixture user for the calls
        // that follow.
        getAutomationClient().as(admin.get().getUsername(), Option.none());
        getBackdoorClient().as(admin.get().getUsername(), Option.none());

        long projectId = testProject.get().getProjectId();
        String projectKey = testProject.get().getProjectKey();

        Response<Comment> commentResponse = createIssueAndMakeCommentFromSetupData(comment, projectKey);
        // The comment id from the REST response is converted to Long before it goes into the
        // trigger data.
        return processRule(Long.valueOf(commentResponse.body.id), ifData, projectId);
    }

    private RuleSetResponse processRule(Long commentId, Map<String, String> ifData, long projectId)
    {
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The rule set is created before the trigger fires so that a rule is listening on WHEN_ID
        // when the comment id arrives.
        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest(
                "Comment contains if condition test",
                projectContext, userContext,
                IF_MODULE_KEY, ifData, WHEN_ID, ACTION_ID);

        Map<String, Object> data = new HashMap<>();
        // The trigger data carries only the comment id, under the key commentcommentId.
        data.put("commentcommentId", commentId);
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", WHEN_ID, data);
        return ruleSetResponse;
    }

    private Response<Comment> createIssueAndMakeCommentFromSetupData(String commentString, String projectKey){

        // Each call creates a fresh issue, so every test comments on its own issue.
        String issueKey = createIncidentIssue(projectKey);
        Response<Comment> commentResponse = commentIssue(issueKey, commentString);
        return commentResponse;
    }

    private Response<Comment> commentIssue(String issueKey, String comment)
    {
        Comment newComment = new Comment();
        newComment.body = comment;

        Response<Comment> response = commentClient.post(issueKey, newComment);

        return response;
    }

    private String createIncidentIssue(String projectKey)
    {
        // The issue is created through the backdoor while logged in as the admin fixture user, and
        // only its key is kept.
        IssueCreateResponse issue = backdoor.issues().loginAs(admin.get().getUsername()).createIssue(projectKey,"testIssue");
        return issue.key;
    }
}
