/*
 * Integration test that checks the comment-edited WHEN handler fires when an existing comment's
 * body is updated, and that its message identifies that same comment with the edited flag set to
 * "true". The test creates a request and registers the rule, adds a comment with typos, reads it
 * back and puts the corrected body. It then polls for one message and fetches the comment by the
 * issue key and comment id taken from that message.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AbstractIssueCommentedWhenHandlerTest;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public final class IssueCommentEditedWhenHandlerTest extends AbstractIssueCommentedWhenHandlerTest {

    /**
     * Message key that holds the id of the comment the handler reacted to.
     */
    private static final String COMMENT_KEY = "commentcommentId";
    private ProjectResponse project;

    @Before
    public void setUp() {
        getAutomationClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        getBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        project = projectOne.get();
    }

    @Test
    public void commentEditedWhenHandler__should_trigger_when_on_comment_edit() {
        String correctedCommentText = "1 comment without typos.";
        String flawedCommentText =    "1 Coment wiht tpyos";

        String issueKey =             createRequestForProject(project).getIssueKey();

        // The WHEN id comes from the project id, so only this rule's messages are polled.
        String whenHandlerId = getUniqueWhenActionId(project.getProjectId().toString());
        createRuleForProject(project.getProjectId(), whenHandlerId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-edited-automation-rule-when-handler"
        );

        createComment(issueKey, flawedCommentText);
        // Reads back the comment just added; index 0 relies on it being the first comment on the
        // new request.
        Comment comment = getComments(issueKey).get(0);
        comment.body = correctedCommentText;
        // This put of the corrected body is the edit the handler is expected to react to.
        commentClient.put(issueKey, comment);

        // Expects exactly one message, so adding the comment must not itself produce a message
        // under this id.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenHandlerId, 1);

        // The comment is looked up by the ids carried in the message, not by local variables, so
        // the checks prove the message points at the edited comment.
        Comment finalComment = commentClient.get(firstResultValue(results, "issueKey"), firstResultValue(results, COMMENT_KEY)).body;

        // "true" here contrasts with the "false" the commented handler reports for newly added
        // comments.
        MatcherAssert.assertThat("Should set the Comment Edited flag", firstResultValue(results, "commenteditedflag"), Is.is("true"));
        MatcherAssert.assertThat("Should be the same comment as edited", finalComment.id, Is.is(comment.id));
        MatcherAssert.assertThat("Should contain the updated comment text", finalComment.body, Is.is(correctedCommentText));
    }
}
