/*
 * Integration tests for two comment-based automation if conditions: one on the comment's type and
 * one on a string match in the comment text. Each test builds the condition's config, then
 * baseCommentContainIfConditionSetup logs the admin fixture into the automation and backdoor
 * clients, creates an issue and posts a comment on it. processRule then registers a rule set
 * joining a manual when, the chosen if condition and a test action, and fires that when with the
 * comment's id. The test asserts that the action ran and deletes the rule set in a finally block.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CommentIfConditionTest extends AutomationRestTest
{
    // Setup, trigger and assertion must all use the same two ids, since they are how the rule's
    // when and action are found again.
    private static final String ACTION_ID = "if-test-action";
    private static final String WHEN_ID = "ifSucceedsWhen";
    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    // The project is built from the admin fixture and gives that user admin and agent roles, so
    // the one account can create the issue and post comments.
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    @Test
    public void if_succeeds_internal_comment_type_matches()
    {
        Map<String, String> ifData = new HashMap<>();
        // The comment is posted with isCommentInternal true, so the "internal" type should match
        // and the action should run.
        ifData.put("commentType", "internal");
        final RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("An internal comment", ifData, true,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-comment-visibility-if-condition");

        try
        {
            // The check runs straight after the trigger, with no polling, so it depends on the
            // action having already been recorded by then.
            Assert.assertTrue("The comment type of the issue's comment is not internal", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            // Deletion runs whether or not the assertion passes.
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_case_sensitive_matches()
    {
        Map<String, String> ifData = new HashMap<>();
        // "Test" appears with exactly this case in "This is a Test comment", so the case-sensitive
        // match should succeed; this comment is posted as public.
        ifData.put("matchString", "Test");
        ifData.put("isCaseSensitive", "true");
        final RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a Test comment", ifData, false,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:comment-string-matcher-if-condition");

        try
        {
            Assert.assertTrue("comment is supposed to match (with case sensitivity on)",
                    getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    // Both clients are logged in as the admin before any data is created, because rule setup and
    // triggering go through them.
    private RuleSetResponse baseCommentContainIfConditionSetup(final String comment, final Map<String, String> ifData, final boolean isCommentInternal, final String ifModuleKey)
    {
        // login admin
        getAutomationClient().as(admin.get().getUsername(), Option.none());
        getBackdoorClient().as(admin.get().getUsername(), Option.none());

        final long projectId = testProject.get().getProjectId();
        final String projectKey = testProject.get().getProjectKey();

        final Response<Comment> commentResponse = createIssueAndMakeCommentFromSetupData(comment, projectKey, isCommentInternal);
        // The comment id comes back as a string; processRule parses it with Long.valueOf, which
        // throws NumberFormatException if it is not numeric.
        return processRule(commentResponse.body.id, ifData, projectId, ifModuleKey);
    }

    private RuleSetResponse processRule(final String commentId, final Map<String, String> ifData, final long projectId, final String ifModuleKey)
    {

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest("Comment contains if condition test",
                projectContext,
                userContext,
                ifModuleKey,
                ifData,
                WHEN_ID,
                ACTION_ID);

        Map<String, Object> data = new HashMap<>();
        // The manual when reads the comment id from this key as a Long.
        data.put("commentcommentId", Long.valueOf(commentId));

        // This trigger has to come after setupIfTest, because the rule it should fire is created
        // there.
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", WHEN_ID, data);

        return ruleSetResponse;

    }

    private Response<Comment> createIssueAndMakeCommentFromSetupData(String commentString,
                                                                     String projectKey,
                                                                     boolean isCommentInternal)
    {

        final String issueKey = createIncidentIssue(projectKey);
        Response<Comment> commentResponse = commentIssue(issueKey, commentString, isCommentInternal);

        return commentResponse;
    }


    private Response<Comment> commentIssue(String issueKey, String comment, boolean isCommentInternal)
    {
        final List<Map<String, Object>> commentPropertiesList = new ArrayList<>();
        final Map<String, Object> commentProperties = new HashMap<>();
        final Map<String, String> commentTypeMap = new HashMap<>();

        // The internal flag is stored as text: String.valueOf(true) gives "true". It is nested as
        // {"internal": "true"} under the sd.public.comment property.
        commentTypeMap.put("internal", String.valueOf(isCommentInternal));
        commentProperties.put("key", "sd.public.comment");
        commentProperties.put("value", commentTypeMap);
        commentPropertiesList.add(commentProperties);

        Comment newComment = new Comment();
        newComment.body = comment;
        newComment.setProperties(commentPropertiesList);


        Response<Comment> response = commentClient.loginAs(admin.get().getUsername()).post(issueKey, newComment);

        return response;
    }

    private String createIncidentIssue(String projectKey)
    {
        // The issue is created as the admin with the summary "testIssue", and only its key is
        // passed on.
        final IssueCreateResponse issue = backdoor.issues().loginAs(admin.get().getUsername()).createIssue(projectKey, "testIssue");
        return issue.key;
    }
}
