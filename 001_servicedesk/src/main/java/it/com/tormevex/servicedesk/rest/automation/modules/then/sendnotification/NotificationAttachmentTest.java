/*
 * Checks that a comment notification mentioning an attachment links to a file the reporting
 * customer can open. The test creates a request and builds a comment rule whose content is only
 * "${comment}". It then attaches a text file as the admin and adds a public comment that refers to
 * it. After firing the rule it expects exactly one mail. It takes the link from that mail, adds
 * the customer's login to it and requires an HTTP 200 from a GET.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then.sendnotification;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.icegreen.greenmail.store.FolderException;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.attachment.Attachment;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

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
public class NotificationAttachmentTest extends AbstractSendNotificationThenActionTest {

    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER().featureKey()
            )));

    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(mailSupport);

    @Test
    public void testCustomerCanViewAttachmentLink() throws URISyntaxException, JSONException, FolderException,
            InterruptedException, MessagingException, IOException {

        CustomerRequestDTO issueData = createRequestAndReturnIssueData();
        String issueKey = issueData.getIssueKey();
        long issueId = issueData.getIssueId();

        String emailContent = "${comment}";

        long ruleSetId = createThenTestWithComment(project, buildDefaultJSONStringContent(emailContent));

        // Loads the text file to attach from the classpath.
        File fileToAttach = new File(ClassLoaderUtils.getResource("com/atlassian/servicedesk/test/avatar/test-text-file.txt", getClass()).toURI());

        AttachmentClient attachmentClient = (AttachmentClient) backdoor.attachmentClient().as(admin.getUsername());

        Attachment attachment = attachmentClient.addAttachmentToIssue(project.getServiceDeskId(), issueId, fileToAttach, true, Option.none());
        // Wiki attachment reference; for a file named test-text-file.txt the comment is "some
        // comment 1 [^test-text-file.txt]".
        String commentContent = String.format("some comment 1 [^%s]", attachment.getFilename());

        Comment comment =  createComment(issueKey, true, commentContent);

        Map<String, String> whenData = ImmutableMap.of("issueKey", issueKey, "commentcommentId", comment.id);

        // Expects exactly one mail from the single comment trigger and reads it at index 0 below.
        List<MimeMessage> receivedMessages = triggerWhenAndFlush(
                ruleSetId,
                whenData,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                1);

        // Picks the href of the anchor whose title matches the attached file's name from the
        // mail's HTML body.
        String attachmentLink = mailSupport.getHtmlMailContent(receivedMessages.get(0)).select("a[title~=test-text-file.txt]").attr("href");

        // Appends the reporter's os_username and os_password as query parameters, so the GET is
        // made as the customer and not as the admin.
        String attachmentLinkWithLoginInfo = attachmentLink + String.format("/?os_username=%s&os_password=%s", reporterCustomer.getUsername(), reporterCustomer.getPassword());

        Assert.assertThat("Attachment link should be accessible by customer", getReturnCodeFromAttachmentLink(attachmentLinkWithLoginInfo), Matchers.equalTo(200));

    }

    /**
     * Returns the HTTP status of a GET on the link; the connection is closed in finally, even when
     * the request throws.
     */
    private int getReturnCodeFromAttachmentLink(String link) throws IOException {
        URL attachmentUrl = new URL(link);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) attachmentUrl.openConnection();
        try {
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.connect();
            return httpUrlConnection.getResponseCode();
        } finally {
            httpUrlConnection.disconnect();
        }
    }

}
