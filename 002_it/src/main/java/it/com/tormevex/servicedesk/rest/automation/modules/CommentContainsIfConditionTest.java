/*
 * Tests the automation condition that checks whether a comment contains a given string, with and
 * without case sensitivity. Before each test a fresh service desk is created, and each test makes
 * an issue with one comment, sets up a rule whose condition gets the match settings, and fires a
 * manual trigger carrying the comment id. The test then asks the backdoor whether the test action
 * ran: it should run when the string is found and not run when it is missing. Every test deletes
 * its rule set in a finally block so that it cannot fire during later tests.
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

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class CommentContainsIfConditionTest extends AutomationRestTest
{
    /**
     * Id the rule's action is registered under, and the id that actionWasTriggered later checks.
     */
    private static final String ACTION_ID = "if-test-action";
    private static final String IF_MODULE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:comment-string-matcher-if-condition";
    /**
     * Shared by setupIfTest and triggerWhen so that the fired trigger reaches the rule that was
     * just set up.
     */
    private static final String WHEN_ID = "ifSucceedsWhen";

    /**
     * Made once per test instance from the environment data and used to post comments to issues.
     */
    private CommentClient commentClient = new CommentClient(getEnvironmentData());
    /**
     * Replaced before each test by setup(), so each test reads the project created for it.
     */
    private IntegrationTestSetupResponse setupData;

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Runs before every test, so each test gets its own newly created project data.
     */
    @Before
    public void setup()
    {
        IntegrationTestSetup simpleTestSetup = IntegrationTestSetupGenerator.aServiceDeskWithAdminAndAshton().buildData();
        setupData = backdoor.testSetupBackdoor().setupTestData(simpleTestSetup);
    }

    @Test
    public void if_succeeds_comment_contains_case_sensitive_matches()
    {
        // "Test" occurs in "This is a Test comment" with the same capitals, so a case-sensitive
        // check should match.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "Test");
        ifData.put("isCaseSensitive", "true");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a Test comment", ifData);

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

    @Test
    public void if_succeeds_comment_contains_case_insensitive_matches()
    {
        // "test" differs in case from "TEST" in the comment, so the action should run only because
        // case is ignored.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "test");
        ifData.put("isCaseSensitive", "false");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);

        try
        {
            Assert.assertTrue("comment is supposed to match (with case sensitivity off)",
                getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_without_case_insensivity_defined_matches()
    {
        // With no isCaseSensitive entry, the match string "TEST" has the same case as the comment,
        // so it should match whichever mode the condition falls back to.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "TEST");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);

        try
        {
            Assert.assertTrue("comment is supposed to match (without case sensitivity defined)",
                getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    @Test
    public void if_succeeds_comment_contains_not_match()
    {
        // "randomString" does not occur in the comment in any case, so the action should not run.
        Map<String, String> ifData = new HashMap<>();
        ifData.put("matchString", "randomString");
        ifData.put("isCaseSensitive", "false");

        RuleSetResponse ruleSetResponse = baseCommentContainIfConditionSetup("This is a TEST comment", ifData);

        try
        {
            Assert.assertFalse("comment is supposed to NOT match",
                getAutomationBackdoorClient().actionWasTriggered(ACTION_ID));
        }
        finally
        {
            getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
        }
    }

    private RuleSetResponse baseCommentContainIfConditionSetup(String comment, Map<String, String> ifData)
    {
        // Both clients keep this login, so the later setup, trigger and checks all run as admin.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        // Uses the first project in the setup response, the one created by setup() for this test.
        final ProjectResponse projectResponse = setupData.getProjectSetupResponses().get(0);
        final long projectId = projectResponse.getProjectId();
        final String projectKey = projectResponse.getProjectKey();

        Response<Comment> commentResponse = createIssueAndMakeCommentFromSetupData(comment, projectKey);

        // The comment id is the value the trigger passes on to the condition being tested.
        return processRule(Long.valueOf(commentResponse.body.id), ifData, projectId);
    }

    /**
     * Sets up the rule first and then fires the trigger, because firing first would find no rule
     * for WHEN_ID; the rule set is returned so the caller can delete it.
     */
    private RuleSetResponse processRule(Long commentId, Map<String, String> ifData, long projectId)
    {
        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectId);
        final RunAsUserContextConfigRequest userContext =
            getTestHelper().getRunAsSpecificUserContextRequest("admin");

        RuleSetResponse ruleSetResponse = getTestHelper()
            .setupIfTest("Comment contains if condition test", projectContext, userContext,
                IF_MODULE_KEY, ifData, WHEN_ID, ACTION_ID);

        final Map<String, Object> data = new HashMap<>();
        // The comment id goes under the key "commentcommentId" in the trigger data.
        data.put("commentcommentId", commentId);
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", WHEN_ID, data);

        return ruleSetResponse;
    }

    /**
     * Creates a new issue and posts one comment to it, returning the comment response whose id
     * drives the trigger.
     */
    private Response<Comment> createIssueAndMakeCommentFromSetupData(String commentString, String projectKey)
    {
        String issueKey = createIncidentIssue(projectKey);
        Response<Comment> commentResponse = commentIssue(issueKey, commentString);
        return commentResponse;
    }

    private Response<Comment> commentIssue(String issueKey, String comment)
    {
        Comment newComment = new Comment();
        newComment.body = comment;
        // Posts through the comment client rather than the backdoor, and the response body gives
        // the new comment's id.
        Response<Comment> response = commentClient.post(issueKey, newComment);
        return response;
    }

    private String createIncidentIssue(String projectKey)
    {
        // Creates a new issue in the given project and returns only its key.
        IssueCreateResponse issue = backdoor.issues().createIssue(projectKey, "testIssue");
        return issue.key;
    }
}
