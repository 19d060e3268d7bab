/*
 * Integration tests for the service desk comment visibility if-condition, checking whether a
 * rule's action runs for internal versus public comments. Each test picks a commentType value.
 * Then baseCommentVisibilityIfConditionSetup creates an issue, posts a comment as admin with the
 * sd.public.comment property set from the internal flag, creates a rule set, and fires the manual
 * trigger with the issue key and comment id. The test asserts on ACTION_ID through the automation
 * backdoor and deletes the rule set in finally. Both the action id and the trigger id are built
 * from the project id.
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

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CommentVisibilityIfConditionTest extends AutomationRestTest
{

    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    // As a JUnit class rule, this restore of SuperEmptyDataSet wraps the whole class once rather
    // than running around each test.
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);


    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();
    // Built from the project fixture's id while the instance's field initializers run, so it reads
    // testProject at construction. processRule passes it to setupIfTest, and the tests query it.
    private String ACTION_ID = getUniqueIfActionId(testProject.get().getProjectId().toString());

    @Test
    public void if_succeeds_internal_comment_type_matches(){
        Map<String, String> ifData = new HashMap<>();
        // An internal comment checked against commentType internal is the matching case, so the
        // action should run.
        ifData.put("commentType", "internal");

        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("An internal comment", true, ifData);
        try
        {
            Assert.assertTrue("The comment type of the issue's comment is not internal", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_public_comment_type_not_match(){
        Map<String, String> ifData = new HashMap<>();
        // This is the same kind of internal comment as above, but the rule asks for public, so the
        // action must not run.
        ifData.put("commentType", "public");

        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("an internal comment",true, ifData);
        try
        {
            Assert.assertFalse("The comment type of the issue's comment is not supposed to match the condition", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_public_comment_type_matches(){
        Map<String, String> ifData = new HashMap<>();
        // Passing isCommentInternal false posts the comment as public, which matches commentType
        // public.
        ifData.put("commentType", "public");

        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("a public comment",false, ifData);
        try
        {
            Assert.assertTrue("The comment type of the issue's comment is not public", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    // Order matters: the issue and comment must exist before processRule, since the trigger data
    // needs the issue key and the new comment's id.
    private RuleSetResponse baseCommentVisibilityIfConditionSetup(String comment,boolean isCommentInternal, Map<String, String> ifdata){

        getAutomationClient().as(admin.get().getUsername(), Option.none());
        getBackdoorClient().as(admin.get().getUsername(), Option.none());

        long projectId = testProject.get().getProjectId();
        String projectKey = testProject.get().getProjectKey();

        String issueKey = createIssue(projectKey);
        Response<Comment> commentResponse = commentIssue(issueKey, comment, isCommentInternal);
        return processRule(issueKey, commentResponse.body, ifdata, projectId);
    }


    private RuleSetResponse processRule(String issueKey, Comment comment, Map<String, String> ifData, long projectId)
    {
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-comment-visibility-if-condition";

        // Suffixing the project id gives a distinct trigger id per project; for example, project
        // 10100 gives ifSucceedsWhen10100.
        String whenId = "ifSucceedsWhen" + projectId;

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        // The rule runs as the admin fixture's actual username.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.get().getUsername());

        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTest("Comment visibility if condition test succeeds",
                projectContext, userContext, ifModuleKey, ifData, whenId, ACTION_ID);

        Map<String, Object> data = new HashMap<>();
        // The trigger data carries the issue key and the comment id from the REST response,
        // converted to Long.
        data.put("issueKey", issueKey);
        data.put("commentcommentId", Long.valueOf(comment.id));
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);
        return ruleSetResponse;
    }

    private String createIssue(String projectKey)
    {
        // Created through the backdoor in the given project; only the new issue's key is used.
        IssueCreateResponse issue = backdoor.issues().createIssue(projectKey,"testIssue");
        return issue.key;
    }

    private Response<Comment> commentIssue(String issueKey, String comment, boolean isCommentInternal)
    {
        // Builds one comment property with key sd.public.comment whose value is a map holding
        // internal as text, since String.valueOf turns the flag into "true" or "false". For
        // isCommentInternal true, the list is [{key: sd.public.comment, value: {internal:
        // "true"}}].
        List<Map<String, Object>>  commentPropertiesList = new ArrayList<>();
        Map<String, Object> commentProperties = new HashMap<>();
        Map<String, String> commentTypeMap = new HashMap<>();
        commentTypeMap.put("internal", String.valueOf(isCommentInternal));

        commentProperties.put("key", "sd.public.comment");
        commentProperties.put("value", commentTypeMap);

        commentPropertiesList.add(commentProperties);

        Comment newComment = new Comment();
        newComment.body = comment;
        newComment.setProperties(commentPropertiesList);

        // Posted as the admin fixture user, who holds the agent role in the project.
        Response<Comment> response = commentClient.loginAs(admin.get().getUsername()).post(issueKey, newComment);

        return response;
    }

}
