/*
 * Integration tests for the comment-visibility if condition. Each test creates an issue and posts
 * a comment marked internal or public through a comment property. It then registers an if-test
 * rule set whose condition expects a given comment type, fires a manual when carrying the issue
 * key and comment id, and checks whether the fixed test action ran. setup builds fresh service
 * desk data before every test, and baseCommentVisibilityIfConditionSetup runs createIssue,
 * commentIssue and processRule in that order.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class CommentVisibilityIfConditionTest extends AutomationRestTest {
    /**
     * Every rule set in this class uses this one action id, so actionWasTriggered checks the same
     * id in all tests; each test therefore deletes its rule set when done.
     */
    private static final String ACTION_ID = "if-test-action";
    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    private IntegrationTestSetupResponse setupData;

    /**
     * Restores the empty data set once for the whole class, not before each test, so rule sets
     * created by one test remain unless that test deletes them.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setup() {
        // Runs before each test, so every test gets newly built project data; only the first
        // project of the response is used later.
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void if_succeeds_internal_comment_type_matches() {
        Map<String, String> ifData = new HashMap<String, String>();
        ifData.put("commentType", "internal");

        // An internal comment checked against a condition expecting internal, so the action must
        // fire.
        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("An internal comment", true, ifData);
        try {
            Assert.assertTrue("The comment type of the issue's comment is not internal", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        } finally {
            // The finally block removes the rule set even when the assertion fails, so it does not
            // linger for later tests in the class.
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_public_comment_type_matches() {
        Map<String, String> ifData = new HashMap<String, String>();
        ifData.put("commentType", "public");

        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("a public comment", false, ifData);
        try {
            Assert.assertTrue("The comment type of the issue's comment is not public", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        } finally {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_public_comment_type_not_match() {
        Map<String, String> ifData = new HashMap<String, String>();
        ifData.put("commentType", "public");

        // An internal comment checked against a condition expecting public, so unlike the other
        // tests this one uses assertFalse.
        RuleSetResponse ruleSetResponse = baseCommentVisibilityIfConditionSetup("an internal comment", true, ifData);
        try {
            Assert.assertFalse("The comment type of the issue's comment is not supposed to match the condition", getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        } finally {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    private RuleSetResponse baseCommentVisibilityIfConditionSetup(String comment, boolean isCommentInternal, Map<String, String> ifdata) {
        // Both clients switch to admin before any issue, comment or rule set is created.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        long projectId = projectResponse.getProjectId();
        String projectKey = projectResponse.getProjectKey();

        // The issue and comment exist before the rule is registered, so they reach the condition
        // only through the when data built in processRule.
        String issueKey = createIssue(projectKey);
        Response<Comment> commentResponse = commentIssue(issueKey, comment, isCommentInternal);

        return processRule(issueKey, commentResponse.body, ifdata, projectId);
    }

    private RuleSetResponse processRule(String issueKey, Comment comment, Map<String, String> ifData, long projectId) {
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:sd-comment-visibility-if-condition";
        String whenId = "ifSucceedsWhen";

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The rule set has to exist before triggerWhen runs, otherwise no rule listens on whenId
        // when the manual when fires.
        RuleSetResponse ruleSetResponse = getTestHelper()
            .setupIfTest("Comment visibility if condition test succeeds", projectContext, userContext, ifModuleKey, ifData, whenId, ACTION_ID);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("issueKey", issueKey);
        // The posted comment's id goes in as a Long under the key commentcommentId, alongside the
        // issue key.
        data.put("commentcommentId", Long.valueOf(comment.id));

        getAutomationBackdoorClient().triggerWhen(
            "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
            whenId,
            data
        );

        return ruleSetResponse;
    }

    private String createIssue(String projectKey) {
        IssueCreateResponse issue = backdoor.issues().createIssue(projectKey, "testIssue");
        return issue.key;
    }

    private Response<Comment> commentIssue(String issueKey, String comment, boolean isCommentInternal) {
        List<Map<String, Object>> commentPropertiesList = new ArrayList<Map<String, Object>>();
        Map<String, Object> commentProperties = new HashMap<String, Object>();
        Map<String, String> commentTypeMap = new HashMap<String, String>();

        // The flag is stored as the string "true" or "false". With isCommentInternal true, the
        // property becomes key sd.public.comment with value {internal: "true"}.
        commentTypeMap.put("internal", String.valueOf(isCommentInternal));
        commentProperties.put("key", "sd.public.comment");
        commentProperties.put("value", commentTypeMap);

        commentPropertiesList.add(commentProperties);

        Comment newComment = new Comment();
        newComment.body = comment;
        newComment.setProperties(commentPropertiesList);

        // The body of the returned response supplies the comment id that processRule sends with
        // the trigger.
        Response<Comment> response = commentClient.post(issueKey, newComment);
        return response;
    }
}
