/*
 * Tests for two automation if-condition modules that act on issue comments: one checks comment
 * visibility and one matches text in the comment. The stateless runner supplies the fixtures, an
 * admin user and a Service Desk project where that user is admin and agent. Each test creates an
 * issue and posts a comment that carries the sd.public.comment property. It then sets up a rule
 * with the chosen if module and data, fires a manual when handler with the comment id, waits for
 * the rule to run, checks that the test action was triggered and deletes the rule set.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;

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

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CommentIfConditionTest extends AutomationRestTest
{
    /**
     * The same ids are used to set up the rule, to fire its when handler and to check its action,
     * so they must stay in step.
     */
    private static final String ACTION_ID = "if-test-action";
    private static final String WHEN_ID = "ifSucceedsWhen";

    /**
     * The client is built from environment data when the field is initialised, and commentIssue
     * logs it in for each post.
     */
    private CommentClient commentClient = new CommentClient(environmentData());

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject =
            SDProjectFixture.createProject(admin)
                    .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
                    .build();



    @Test
    public void if_succeeds_internal_comment_type_matches()
    {
        Map<String,String> ifData = new HashMap<>();
        ifData.put("commentType","internal");

        // Passing true posts the comment as internal, which is the visibility that the condition
        // data above requires.
        final RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("An internal comment", ifData, true, "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-comment-visibility-if-condition");

        // Test
        Assert.assertTrue("The comment type of the issue's comment is not internal",
                getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));

        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    @Test
    public void if_succeeds_comment_contains_case_sensitive_matches()
    {
        Map<String,String> ifData = new HashMap<>();
        ifData.put("matchString","Test");
        // With case sensitivity on, "Test" matches because the comment below contains it in
        // exactly that case.
        ifData.put("isCaseSensitive","true");

        final RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a Test comment", ifData, false, "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:comment-string-matcher-if-condition");

        // Test
        Assert.assertTrue("comment is supposed to match (with case sensitivity on)",
                getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));

        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }


    /**
     * Configure a rule with the given if condition module and data.
     * The issue created by the setup will have a comment set to a value based on a parameter.
     */
    private RuleSetResponse baseCommentContainIfConditionSetup(String comment, Map<String,String> ifData, boolean isCommentInternal,String ifModuleKey)
    {
        // Both clients act as the fixture admin, so the issue, the comment and the rule are all
        // created as that user.
        getAutomationClient().as(admin.get().getUsername(),Option.none());
        getBackdoorClient().as(admin.get().getUsername(),Option.none());

        final long projectId = testProject.get().getProjectId();
        final String projectKey = testProject.get().getProjectKey();

        final Response<Comment> commentResponse = createIssueAndMakeCommentFromSetupData(comment,projectKey,isCommentInternal);

        // The id of the posted comment links the comment to the rule trigger below.
        return processRule(commentResponse.body.id, ifData,projectId,ifModuleKey);
    }

    private RuleSetResponse processRule(String commentId, Map<String,String> ifData, long projectId,String ifModuleKey)
    {
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);

        // The rule runs as the user with the fixed name "admin", not as the fixture user's name.
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        final RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest("Comment contains if condition test",
                projectContext, userContext,
                ifModuleKey, ifData,
                WHEN_ID, ACTION_ID);

        Map<String, String> data = new HashMap<>();
        // The manual when handler receives the comment id under this key.
        data.put("commentcommentId", commentId);

        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                WHEN_ID,
                data);

        // Polling waits until this rule set's execution is recorded, so actionWasTriggered does
        // not run before the rule has finished.
        getTestHelper().pollRuleExecution(ruleSetResponse.getId());
        return ruleSetResponse;
    }

    /**
     * Create minimal requests
     */
    private Response<Comment> createIssueAndMakeCommentFromSetupData(String commentString, String projectKey, boolean isCommentInternal)
    {
        //create issue
        final String issueKey = createIncidentIssue(projectKey);

        //add comment
        final Response<Comment> commentResponse = commentIssue(issueKey, commentString, isCommentInternal);
        return commentResponse;
    }

    private Response<Comment> commentIssue(String issueKey, String comment, boolean isCommentInternal)
    {
        List<Map<String, Object>> commentPropertiesList = new ArrayList<>();
        Map<String, Object> commentProperties = new HashMap<>();
        Map<String, String> commentTypeMap = new HashMap<>();

        // The internal flag is stored as the string "true" or "false" in the value of the
        // sd.public.comment property that is attached to the comment.
        commentTypeMap.put("internal", String.valueOf(isCommentInternal));
        commentProperties.put("key", "sd.public.comment");
        commentProperties.put("value", commentTypeMap);

        commentPropertiesList.add(commentProperties);

        Comment newComment = new Comment();
        newComment.body = comment;
        newComment.setProperties(commentPropertiesList);

        final Response<Comment> response = commentClient.loginAs(admin.get().getUsername()).post(issueKey, newComment);
        return response;
    }

    private String  createIncidentIssue(final String projectKey)
    {
        // The issue is created with the summary "testIssue", and only its key is returned for
        // commenting.
        final IssueCreateResponse issue = backdoor.issues().loginAs(admin.get().getUsername()).createIssue(projectKey, "testIssue");
        return issue.key;
    }
}
