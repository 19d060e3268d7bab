/*
 * Integration tests that ask the server to send two kinds of test email to a project admin, then
 * read the delivered message back through the shared mailSupport and check its subject, plain-text
 * part and HTML part. Fixtures create an admin user and a service desk project in which that user
 * holds the admin and agent roles. OutgoingMailEnabledRule wraps each test around the same
 * mailSupport the assertions read from. Each test runs in the same order: send the request, check
 * that the Right result holds the admin's email, flush the mail queue, wait for one incoming
 * message, then inspect the single message addressed to the admin.
 */
package it.com.tormevex.servicedesk.rest.notification;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.notification.SendingTestEmailClient;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.NotificationPreviewRequest;
import com.atlassian.servicedesk.webtest.json.models.notificaiton.StylingSendingTestEmailRequest;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.internal.util.collections.Sets.newSet;

/**
 * This test tests the ability to send a 'Notification content' and 'Styling and Branding' Test Email
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class SendTestEmailTest extends BaseServiceDeskIntegrationTest {

    /**
     * Declared before the project fixture because the project is created by this user and adds it
     * as a member.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    /**
     * An instance-level rule, so it wraps each test method separately rather than the class as a
     * whole.
     */
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(new OutgoingMailEnabledRule(mailSupport));

    private SendingTestEmailClient sendingTestEmailClient;

    @Before
    public void setup() {
        // Rebuilt before every test so each request is sent as the fixture admin's username.
        sendingTestEmailClient = new SendingTestEmailClient(environmentData()).as(admin.get().getUsername());
    }

    @Test
    public void testSendingNotificationTestEmail() throws InterruptedException, MessagingException {

        // The template only renders the issue description, so the mail body should contain the
        // text returned by expectedContentPreviewResponse.
        String template = "${issue.description}";
        // The context set names "issue", the only variable root the template refers to.
        Set<String> notificationContext = newSet("issue");
        // Arguments in order: the template, the format "html", the US language tag, the context
        // set, and the key of the project the preview is rendered for.
        NotificationPreviewRequest notificationPreviewRequest = new NotificationPreviewRequest(template, "html", Locale.US.toLanguageTag(), notificationContext, testProject.get().getProjectKey());

        Either<ClientResponse, String> response = sendingTestEmailClient.sendContentPreviewTestEmail(notificationPreviewRequest);
        // A Right holding the admin's email shows the request was accepted and the mail was
        // addressed to the calling user.
        assertThat(response, isRight(is(admin.get().getEmail())));

        // Queued mail is flushed before waiting, because the wait for one incoming message depends
        // on that mail already having been sent.
        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(1);

        List<MimeMessage> messagesForEmail = mailSupport.getMessagesForEmail(admin.get().getEmail());
        // Exactly one message is expected, so a duplicate send would fail here.
        assertThat(messagesForEmail, hasSize(1));
        MimeMessage mimeMessage = messagesForEmail.get(0);
        // The subject is compared exactly, including the "*Test email*" prefix.
        assertThat(mimeMessage.getSubject(), is("*Test email* BB-8 Not enough traction in sand"));
        // containsString is used because the rendered parts hold more text around the description.
        assertThat(mailSupport.getTextMailContent(mimeMessage), containsString(expectedContentPreviewResponse()));
        Document htmlMailContent = mailSupport.getHtmlMailContent(mimeMessage);
        // jsoup's body().text() strips the tags, so only the visible text of the HTML part is
        // matched.
        assertThat(htmlMailContent.body().text(), containsString(expectedContentPreviewResponse()));
    }

    @Test
    public void testSendingStylingTestEmail() throws InterruptedException, MessagingException {

        // Arguments in order: HTML template, plain-text template, CSS, subject template
        // "${issue.key}", project key, a boolean flag and the locale.
        StylingSendingTestEmailRequest stylingSendingTestEmailRequest = new StylingSendingTestEmailRequest("html ${message.content}", "plainText ${message.content}", "body{font-size: 28px}", "${issue.key}", testProject.get().getProjectKey(), true, Locale.US);

        Either<ClientResponse, String> response = sendingTestEmailClient.sendStylingTestingEmail(stylingSendingTestEmailRequest);
        assertThat(response, isRight(is(admin.get().getEmail())));

        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(1);

        List<MimeMessage> messagesForEmail = mailSupport.getMessagesForEmail(admin.get().getEmail());
        assertThat(messagesForEmail, hasSize(1));
        MimeMessage mimeMessage = messagesForEmail.get(0);
        // The subject template is only "${issue.key}", so the subject is the prefix followed by
        // the key alone, with no summary.
        assertThat(mimeMessage.getSubject(), is("*Test email* BB-8"));
        // ${message.content} is replaced by a placeholder sentence, so the plain-text part must
        // equal the template's literal text plus that placeholder, compared exactly.
        assertThat(mailSupport.getTextMailContent(mimeMessage), is("plainText [The content of your notification rules appears here.]"));
        Document htmlMailContent = mailSupport.getHtmlMailContent(mimeMessage);
        // The CSS body rule must end up inlined as the style attribute of the body element, not
        // left in a style block.
        assertThat(htmlMailContent.body().attr("style"), is("font-size: 28px"));
        assertThat(htmlMailContent.body().text(), is("html [The content of your notification rules appears here.]"));
    }

    /**
     * The description text the content test expects to find in both the text part and the HTML
     * part.
     */
    private String expectedContentPreviewResponse() {
        return "The body's material is too smooth. The droid has trouble getting traction, especially when trying to roll up or over obstacles.";
    }
}
