/*
 * Integration test that checks the commented WHEN handler fires once for each comment added to a
 * request, with the issue key in each message and a comment-edited flag of "false". setUp logs
 * both clients in as the inherited admin user and uses the inherited projectOne. The test creates
 * a request, registers a rule under a WHEN id derived from the project id, adds three comments and
 * polls for three messages.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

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
public final class IssueCommentCreatedWhenHandlerTest extends AbstractIssueCommentedWhenHandlerTest {

    private ProjectResponse project;

    @Before
    public void setUp() {
        getAutomationClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        getBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        project = projectOne.get();
    }

    @Test
    public void commentedWhenHandler__when_triggers_on_issue_commented() {
        String issueKey = createRequestForProject(project).getIssueKey();

        // The WHEN id is derived from the project id, so polling collects only this rule's
        // messages.
        String whenHandlerId = getUniqueWhenActionId(project.getProjectId().toString());
        // The rule is registered before any comment is added, so each of the three comments can
        // trigger it.
        createRuleForProject(
                project.getProjectId(),
                whenHandlerId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler"
        );

        createComment(issueKey, "This is a comment 1");
        createComment(issueKey, "This is a comment 2");
        createComment(issueKey, "This is a comment 3");

        // Waits for three messages, one per comment.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenHandlerId, 3);

        // Checks that every message has an issueKey entry before the per-index checks, since
        // issueKeyAtIndex returns null when the key is missing.
        MatcherAssert.assertThat("Messages must contain issueKeys", results.stream().allMatch(
                ruleMessageResponse -> ruleMessageResponse.getAllValues().containsKey("issueKey")), Is.is(true));
        MatcherAssert.assertThat("3 comments added, expect 3 rules triggered", 3, Is.is(results.size()));
        MatcherAssert.assertThat("Message 1 must contain correct issueKey", issueKey, Is.is(issueKeyAtIndex(results, 0)));
        MatcherAssert.assertThat("Message 2 must contain correct issueKey", issueKey, Is.is(issueKeyAtIndex(results, 1)));
        MatcherAssert.assertThat("Message 3 must contain correct issueKey", issueKey, Is.is(issueKeyAtIndex(results, 2)));
        // Only the first message's flag is checked; a newly added comment reports "false", unlike
        // the edited case.
        MatcherAssert.assertThat("Should set the Comment Edited flag", firstResultValue(results, "commenteditedflag"), Is.is("false"));
    }

    /**
     * Reads the issueKey value from the message at the given position; it throws if index is past
     * the end of results.
     */
    private String issueKeyAtIndex(List<RuleMessageResponse> results, int index) {
        return results.get(index).getAllValues().get("issueKey");
    }
}
