/*
 * Checks that two public comments, each passed to a comment-triggered send-notification rule,
 * produce two unsent entries in the notification batch queue. Each entry must carry the content
 * rendered from its own comment, in order. The class rule first restores an empty data set and
 * then enables the custom email notifications feature flag. The outgoing-mail rule wraps each
 * test.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then.sendnotification;

import com.google.common.collect.Sets;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationBatchQueueEntryResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.NotificationBatchQueueEntryResponses;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
@Category(CanAffectOtherTests.class)
public class BatchSendNotificationThenActionTest extends AbstractSendNotificationThenActionTest {

    /**
     * In the RuleChain the data restore is the outer rule, so the data is restored before the
     * feature flag is set, and the flag rule sits inside the restored state.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey()
            )));

    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(mailSupport);

    @Test
    public void public_2_public_comments_are_batched_together() throws Exception {
        CustomerRequestDTO issueData = createRequestAndReturnIssueData();
        String issueKey = issueData.getIssueKey();

        String commentContent1 = "some comment 1";
        String commentContent2 = "some comment 2";

        // Taken before the comments are created, so each queued entry's eventTime has to fall
        // after it.
        Date baseDate = new Date();
        Comment comment1 = createComment(issueKey, true, commentContent1);
        Comment comment2 =  createComment(issueKey, true, commentContent2);

        String emailContent = "Some content ${comment}";

        // The rule is built after both comments exist; the when handler is then fired by hand
        // below, once for each comment id.
        long ruleSetId = createThenTestWithComment(project, buildDefaultJSONStringContent(emailContent));

        Map<String, String> whenData1 = retrieveCommentWhenData(issueKey, comment1.id);
        Map<String, String> whenData2 = retrieveCommentWhenData(issueKey, comment2.id);

        // The same commented when handler key is passed as both the then-when id and the module
        // key.
        triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                whenData1);

        triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                whenData2);

        // Waits for two rule executions, one for each trigger.
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetId, 2L);

        Assert.assertTrue(executionSuccessful);

        backdoor.notificationsBackdoorClient().asAdmin();
        Either<ClientResponse, NotificationBatchQueueEntryResponses> response = backdoor.notificationsBackdoorClient().retrieveUnsentBatchQueueEntries();
        // Only checks that the backdoor call succeeded (a right value); the entries themselves are
        // checked below.
        MatcherAssert.assertThat(response, EitherMatchers.isRight(CoreMatchers.anything()));

        // Keeps only the queue entries for this test's project, because unsent entries from other
        // projects may also be in the queue.
        List<NotificationBatchQueueEntryResponse> responses = response.right().get().getResponses()
                .stream()
                .filter(item -> project.getProjectId() == item.getProjectId())
                .collect(Collectors.toList());
        MatcherAssert.assertThat(responses, Matchers.hasSize(2));
        long issueId = issueData.getIssueId();
        // Relies on the entries being in comment order: entry 0 must render "some comment 1" and
        // entry 1 must render "some comment 2".
        for (int i=0; i< responses.size() ; i++) {
            // Index must start from 1, hence i+1
            assertBatchQueueEntry(i+1, responses.get(i), baseDate, issueId);
        }
    }

    /**
     * The "commentcommentId" key is passed to the when handler exactly as written, next to the
     * issue key.
     */
    private Map<String, String> retrieveCommentWhenData(String issueKey, String commentId) {
        return ImmutableMap.of("issueKey", issueKey,
                "commentcommentId", commentId);
    }

    /**
     * Each entry must have context COMMENT, this project and issue, an eventTime after baseDate,
     * and rendered content. For index 2, htmlContent must be "<p>Some content some comment 2</p>"
     * and textContent must be "Some content some comment 2".
     */
    private void assertBatchQueueEntry(long index, NotificationBatchQueueEntryResponse response, Date baseDate, Long issueId) {
        MatcherAssert.assertThat(
                response,
                Matchers.allOf(
                        Matchers.hasProperty("context", CoreMatchers.is("COMMENT")),
                        Matchers.hasProperty("projectId", CoreMatchers.is(project.getProjectId())),
                        Matchers.hasProperty("issueId", CoreMatchers.is(issueId)),
                        Matchers.hasProperty("eventTime", Matchers.greaterThan(baseDate)),
                        Matchers.hasProperty("htmlContent", CoreMatchers.is(String.format("<p>Some content some comment %d</p>", index))),
                        Matchers.hasProperty("textContent", CoreMatchers.is("Some content some comment " + index))
                )
        );
    }
}
