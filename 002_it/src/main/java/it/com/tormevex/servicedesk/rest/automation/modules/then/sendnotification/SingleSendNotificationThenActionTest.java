/*
 * Integration tests for the send-notification action against a freshly restored empty data set,
 * with two custom email notification feature flags enabled for the whole class and outgoing mail
 * enabled for each test. Each test creates a request or plain issue and registers a rule whose
 * content is wrapped as default JSON. It then fires the rule either through a manual test trigger
 * or through the commented-request trigger, and checks the number of messages, their recipients
 * and, in two tests, the rendered HTML or text body. The cases cover a reporter-only request,
 * participants who lost the customer role, internal versus public comments, and an issue that is
 * not a request.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then.sendnotification;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.icegreen.greenmail.store.FolderException;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.collection.IsIterableContainingInAnyOrder;
import org.jsoup.nodes.Document;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SingleSendNotificationThenActionTest extends AbstractSendNotificationThenActionTest {

    /**
     * RuleChain makes the data restore the outer rule, so the feature flags are applied to the
     * restored instance. Both run once for the class, not per test.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
    .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS(),
                    SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_SIMPLE_UI())));

    /**
     * Unlike the class rules, this rule wraps each test method.
     */
    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(backdoor, mailSupport);

    /**
     * No participants are added here, so the all-customers recipient rule reaches only the
     * reporter, and exactly one message is expected.
     */
    @Test
    public void testNotificationAndBodyText() throws InterruptedException, MessagingException, FolderException, JSONException {
        String issueKey = createRequest();
        String thenWhenId = getThenWhenIdForProject(project.getProjectId());

        // The content mixes wiki bold markup with two variables, so one message can show both
        // variable expansion and markup rendering.
        String content = "*ISSUE* KEY: ${issue.key} has been created. SUMMARY: ${issue.summary}.";
        String jsonContent = buildDefaultJSONStringContent(content);

        createThenTest(project, jsonContent, thenWhenId);

        int expectedNumberOfMessages = 1;
        Map<String, Object> whenData = Maps.newHashMap();
        whenData.put("issueKey", issueKey);
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        MatcherAssert.assertThat(receivedMessages.size(), CoreMatchers.is(expectedNumberOfMessages));

        MimeMessage email = receivedMessages.get(0);
        // The single TO address must belong to the reporter, because the reporter is the only
        // customer on the request.
        String recipientEmail = email.getRecipients(Message.RecipientType.TO)[0].toString();
        Assert.assertEquals("Message was delivered to the reporter", reporterCustomer.getEmail(), recipientEmail);
        Document emailContent = mailSupport.getHtmlMailContent(email);
        Assert.assertTrue("Message variables are expanded", emailContent.body().html().contains(issueKey));
        // Shows that *ISSUE* in the rule content was rendered as bold HTML.
        Assert.assertTrue("Wiki Markup text rendering is performed", emailContent.body().html().contains("<b>ISSUE</b> KEY"));
        // The footer is checked by looking for this product name in the HTML body.
        Assert.assertTrue("Footer is found in the message", emailContent.body().html().contains("JIRA Service Desk"));
    }

    @Test
    public void testTextMessageBodyRendering() throws InterruptedException, MessagingException, FolderException, JSONException {
        String issueKey = createRequest();
        String thenWhenId = getThenWhenIdForProject(project.getProjectId());

        // The body holds a wiki link, emphasis, bold and a bullet list, one bullet of which
        // expands to the description "My Issue Description" set by createRequest.
        String mailBody = "*A* _link_ to: [Atlassian|http://www.atlassian.com]\n* ${issue.description}\n* With multiple bullet points";

        createThenTest(project, buildDefaultJSONStringContent(mailBody), thenWhenId);
        int expectedNumberOfMessages = 1;
        Map<String, Object> whenData = Maps.newHashMap();
        whenData.put("issueKey", issueKey);
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);

        MatcherAssert.assertThat(receivedMessages.size(), CoreMatchers.is(expectedNumberOfMessages));

        // The assertions below read the plain-text part of the message, not the HTML part.
        String emailContent = mailSupport.getTextMailContent(receivedMessages.get(0));

        // In the text rendering the link becomes a numbered footnote reference, and the URL is
        // listed as footnote [1].
        Assert.assertTrue("Text rendering contains a reference to the footnote and link text", emailContent.contains("to: [1]Atlassian"));
        Assert.assertTrue("Text rendering contains the URL in the footnotes", emailContent.contains("[1] http://www.atlassian.com"));
        Assert.assertTrue("Text rendering discards emphasis and bold", emailContent.contains("A link to:"));
        // The expected text keeps a leading asterisk before the expanded description, as the
        // bullet renders in plain text.
        Assert.assertTrue("Text rendering contains the issue description", emailContent.contains("*My Issue Description"));
    }

    @Test
    public void request_triggers_notification_to_only_customer_participants() throws Exception {
        // This test tests that only participants that are customers will get an email from the notification rule.

        // Create request and add participants
        String issueKey = createRequest();
        // After this call the request has three customers: the reporter, participant1 and
        // participant2.
        add2CustomerParticipantsToRequest(issueKey);

        String thenWhenId = getThenWhenIdForProject(project.getProjectId());

        // Remove one participant from the service desk role and add to jira-users
        removeCustomerPermissionsFromParticipant(participant2);
        // participant2 has now lost the customer role and open access is off, so of the three only
        // the reporter and participant1 are expected to receive mail: two messages.
        turnOffServiceDeskOpenAccess();

        String content = "Some content";

        createThenTest(project, buildDefaultJSONStringContent(content), thenWhenId);

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey);
        int expectedNumberOfMessages = 2;
        Set<String> expectedRecipients = getEmailAddresses(reporterCustomer, participant1);
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);
        // containsInAnyOrder requires exactly these addresses, no more and no fewer; the array is
        // sized to the expected count, which here is 2.
        MatcherAssert.assertThat(recipients, IsIterableContainingInAnyOrder.containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));

        // The size check is needed as well, because the recipient set hides duplicate messages
        // sent to one address.
        MatcherAssert.assertThat(receivedMessages.size(), CoreMatchers.is(expectedNumberOfMessages));
    }

    @Test
    public void internal_comment_triggers_no_notification_to_participants() throws Exception {
        // This test tests that if a request has an internal comment then we should not send an email to a request participant

        // Create request and add participants then create an internal comment
        String issueKey = createRequest();
        // The rule is registered before the comment here, and the comment below is internal
        // (isPublic false).
        add2CustomerParticipantsToRequest(issueKey);

        String content = "Some content ${comment}";

        createThenTestWithComment(project, buildDefaultJSONStringContent(content));

        String commentContent = "some comment 1";
        Comment comment = createComment(issueKey, false, commentContent);

        // Create when data
        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey, "commentcommentId", comment.id);

        // Trigger rule and validate that no notification is sent
        int unexpectedNumberOfMessages = 1;
        // Here the commented-request handler key serves as both the thenWhenId and the module key.
        // The wait asks for one message, yet the test passes only if none arrives.
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler", unexpectedNumberOfMessages);
        Assert.assertTrue(receivedMessages.isEmpty());
    }

    @Test
    public void public_comment_triggers_notifications_to_any_participant() throws Exception {
        // This test tests that if a request has a public comment then we should send an email to all participants

        // Create request and add participants then create public comment
        String issueKey = createRequest();
        // In this test the public comment is created before the rule is registered, the reverse of
        // the internal-comment test.
        add2CustomerParticipantsToRequest(issueKey);
        String emailContent = "Some content ${comment}";

        String commentContent = "some comment 1";
        Comment comment = createComment(issueKey, true, commentContent);

        createThenTestWithComment(project, buildDefaultJSONStringContent(emailContent));

        // Create when data
        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey, "commentcommentId", comment.id);

        // Trigger rule and validate that the request participant who is not the reporter gets it as well
        int expectedNumberOfMessages = 3;
        // The reporter and both participants are all still customers, so three messages are
        // expected, one to each address.
        Set<String> expectedRecipients = getEmailAddresses(reporterCustomer, participant1, participant2);
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler", expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);
        MatcherAssert.assertThat(recipients, IsIterableContainingInAnyOrder.containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));
        MatcherAssert.assertThat(receivedMessages.size(), CoreMatchers.is(expectedNumberOfMessages));
    }

    @Test
    public void non_request_triggers_no_notification_for_customers() throws Exception {
        // This test tests that a notification that is not a request does not send out notifications
        // to customers who are request participants

        // Create issue and add participants
        String issueKey = createIssueAndGetKey();
        add2CustomerParticipantsToRequest(issueKey);

        String thenWhenId = getThenWhenIdForProject(project.getProjectId());

        String content = "Some content";

        createThenTest(project, buildDefaultJSONStringContent(content), thenWhenId);

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey);
        // Zero messages are expected, and containsInAnyOrder given an empty array matches only an
        // empty recipient set.
        int expectedNumberOfMessages = 0;
        Set<String> expectedRecipients = Collections.emptySet();
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(whenData, thenWhenId,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", expectedNumberOfMessages);
        Set<String> recipients = getRecipients(receivedMessages);
        MatcherAssert.assertThat(recipients, IsIterableContainingInAnyOrder.containsInAnyOrder(expectedRecipients.toArray(new String[expectedNumberOfMessages])));
        MatcherAssert.assertThat(receivedMessages.size(), CoreMatchers.is(expectedNumberOfMessages));
    }
}
