/*
 * Integration tests check how email bodies are trimmed before they become request comments. Setup
 * links a mail channel to the "Get IT help" request type and sets global trimming to SMART with
 * formatting on. It then creates one request from the customer by incoming email and keeps its
 * key. Each test sends one comment email against that key, reads the issue back and compares the
 * only comment with exact text. Two tests send text and HTML parts parsed from MIME resource
 * files. The rest send plain text to show that the plugin strip rule runs only with CUSTOM mode
 * and the site feature flag both on. Teardown resets the flag, the channel and both global
 * settings.
 */
package it.com.tormevex.servicedesk.rest.email.html;

import com.atlassian.jira.testkit.client.restclient.Comment;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.mail.MailUtils;
import com.atlassian.mail.options.GetBodyOptions;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Pair;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskGlobalPropertiesBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailCommentRequest;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailIssueRequest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IncomingEmailStripTest extends BaseServiceDeskIntegrationTest
{
    private static final String GET_IT_HELP_REQUEST_TYPE = "Get IT help";
    /**
     * Appended in the not-used cases: text after it must be dropped by normal trimming, so the
     * comment ends exactly where the marker began.
     */
    private static final String LANGUAGE_NEUTRAL_REPLY_MARKER = "\u2014-\u2014-\u2014-\u2014";

    @Fixture
    private static UserFixture admin = UserFixture.createUser().username("sam").build();
    @Fixture
    private static UserFixture customer = UserFixture.createUser().username("casey").build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .withUser(customer, CUSTOMER)
            .build();

    private long settingId;
    private long mailServerId;
    private String issueKey;

    private GlobalEmailRequestsSettingsClient globalEmailRequestsSettingsClient;
    private IncomingEmailBackDoorClient incomingEmailBackDoorClient;

    @Before
    public void setup()
    {
        ProjectResponse projectResponse = testProject.get();

        incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
        incomingEmailBackDoorClient.asUser(admin.get());

        // The backdoor setUp returns an Either, and right() holds the setting id; the mail server
        // id is then looked up from it for the email requests.
        settingId = incomingEmailBackDoorClient.setUp(projectResponse.getProjectId(), projectResponse.requestType(GET_IT_HELP_REQUEST_TYPE).getId()).right().get();
        mailServerId = incomingEmailBackDoorClient.getMailServerId(settingId).right().get();

        globalEmailRequestsSettingsClient = backdoor.globalEmailRequestsSettingsClient();
        globalEmailRequestsSettingsClient.as("admin", "admin");
        // SMART is the baseline for every test; the CUSTOM tests switch the mode themselves after
        // setup.
        globalEmailRequestsSettingsClient.setEmailTrimmingMode("SMART");

        globalEmailRequestsSettingsClient.setEmailFormattingEnabled(true);

        // The random ten-character suffix gives each run a distinct subject, so the created
        // request does not collide with ones from earlier runs.
        IncomingEmailIssueRequest issueRequest = new IncomingEmailIssueRequest(testProject.get().getProjectId(),
                customer.get().getEmail(),
                Collections.emptyList(),
                Collections.emptyList(),
                ImmutableList.of("servicedesk@sample.com"),
                "A new issue - " + RandomStringUtils.randomAscii(10),
                "A bit of text",
                null,
                null,
                mailServerId);

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(issueRequest);
        // Asserting isRight first reports a failed creation as an assertion instead of an
        // exception from right().get().
        assertThat(issueViaEmail, EitherMatchers.isRight(anything()));

        issueKey = issueViaEmail.right().get().getIssueKey();
    }

    @After
    public void tearDown()
    {
        // Reset first because tests enable or disable this site-wide flag, and the state would
        // otherwise leak into later tests.
        backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES());
        incomingEmailBackDoorClient.cleanUp(settingId);
        ServiceDeskGlobalPropertiesBackdoorClient serviceDeskGlobalPropertiesBackdoorClient = backdoor.sdGlobalPropertiesBackdoor();
        serviceDeskGlobalPropertiesBackdoorClient.as("admin", "admin");
        serviceDeskGlobalPropertiesBackdoorClient.resetEmailRequestsTrimmingMode();
        serviceDeskGlobalPropertiesBackdoorClient.resetEmailRequestsFormattingEnabled();
    }

    @Test
    public void test__html_text_different_but_is_stripped() throws MessagingException
    {
        Pair<String, String> textAndHtml = extractTextAndHtml(makeMessageFromResourceFile("/testhtml/NonMatchingTextAndHtmlStrippedMessage.txt"));

        // Text part goes in the text argument and HTML part in the next one, matching the left and
        // right of the pair.
        IncomingEmailCommentRequest issueRequest = new IncomingEmailCommentRequest(testProject.get().getProjectId(),
                customer.get().getEmail(),
                "servicedesk@sample.com",
                Collections.emptyList(),
                "to",
                "Subject Expect Strip At Custom Marker (wiki)",
                textAndHtml.left(),
                textAndHtml.right(),
                null,
                mailServerId,
                issueKey);

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(issueRequest);
        // The response must name the setup issue, so the email was treated as a comment rather
        // than a new request.
        assertThat(issueViaEmail, EitherMatchers.isRight(hasProperty("issueKey", is(issueKey))));

        Issue issue = backdoor.issueClient().get(issueKey);
        assertThat(issue, notNullValue());

        List<Comment> comments = issue.getComments();
        // Exactly one comment is expected, namely the one this test's email added.
        assertThat(comments, hasSize(1));

        Comment comment = getOnlyElement(comments);
        // Formatting is on, so the HTML becomes wiki markup with colour macros and the link kept.
        // The trimmed result still keeps the quoted header lines after the rule and ends with a
        // non-breaking space.
        assertThat(comment.body, is("{color:#000000}\n" +
                "\n" +
                "I'm the alex_test@mail.example account, leaving a comment with Strip Quotes and HTML Parsing on.\n" +
                "  \n" +
                "\n" +
                "\n" +
                "  \n" +
                " \n" +
                "{color}{color:#000000} Sent from Sam's{color} [{color:#000000}Outlook{color}|http://aka.ms/weboutlook]{color:#000000}{color}{color:#000000}{color} \n" +
                "----\n" +
                " \n" +
                "{color:#000000} *From:* SDTEST <alexsmtp@mail.example>\n" +
                "  *Sent:* Tuesday, January 10, 2017 6:05:01 PM\n" +
                "  *To:* alex_test@mail.example\n" +
                "  *Subject:* [JIRA7.2.3] Alex added you to request #SDTEST-9: Testing Mail Quote Stripping (new){color} \n" +
                "\u00a0"));
    }

    @Test
    public void test__html_text_same_and_is_stripped() throws MessagingException
    {
        Pair<String, String> textAndHtml = extractTextAndHtml(makeMessageFromResourceFile("/testhtml/MatchingTextAndHtmlStrippedMessage.txt"));

        IncomingEmailCommentRequest issueRequest = new IncomingEmailCommentRequest(testProject.get().getProjectId(),
                customer.get().getEmail(),
                "servicedesk@sample.com",
                Collections.emptyList(),
                "to",
                "Subject Expect Strip At Signature",
                textAndHtml.left(),
                textAndHtml.right(),
                null,
                mailServerId,
                issueKey);

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(issueRequest);
        assertThat(issueViaEmail, EitherMatchers.isRight(hasProperty("issueKey", is(issueKey))));

        Issue issue = backdoor.issueClient().get(issueKey);
        assertThat(issue, notNullValue());

        List<Comment> comments = issue.getComments();
        assertThat(comments, hasSize(1));

        Comment comment = getOnlyElement(comments);
        // Here trimming cuts right after the horizontal rule, so nothing of the quoted part
        // remains.
        assertThat(comment.body, is("{color:#000000}\n" +
                "\n" +
                "I'm the alex_test@mail.example account, leaving a comment with Strip Quotes and HTML Parsing on.{color} \n" +
                "----"));
    }

    @Test
    public void test__plugin_module_strip_used_in_custom_mode_when_feature_enabled() throws MessagingException
    {
        // plugin strip requires custom trim mode & the feature flag for this to be enabled.
        backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES());
        // Both conditions hold only in this test: flag enabled and CUSTOM mode, which is what lets
        // the plugin rule run.
        globalEmailRequestsSettingsClient.setEmailTrimmingMode("CUSTOM");

        String expectedResultText = "This is the start of my message.\n" + "On another line!\n" + "With yet one more ..... oh no:";
        // Example: the message is the three expected lines, then the "--- STRIP strip StriP ---"
        // line, then one more line. The comment must equal the first three lines only, with no
        // trailing newline.
        String testText = expectedResultText + "\n" + "  --- STRIP strip StriP  ---\n" + "well, this seems like the end. I guess I will be deleted :(";

        IncomingEmailCommentRequest issueRequest = new IncomingEmailCommentRequest(testProject.get().getProjectId(),
                customer.get().getEmail(),
                "servicedesk@sample.com",
                Collections.emptyList(),
                "to",
                "Subject Expect Strip by Plugin Module",
                testText,
                null,
                null,
                mailServerId,
                issueKey);

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(issueRequest);
        assertThat(issueViaEmail, EitherMatchers.isRight(hasProperty("issueKey", is(issueKey))));

        Issue issue = backdoor.issueClient().get(issueKey);
        assertThat(issue, notNullValue());

        List<Comment> comments = issue.getComments();
        assertThat(comments, hasSize(1));

        Comment comment = getOnlyElement(comments);
        assertThat(comment.body, is(expectedResultText));
    }

    @Test
    public void test__plugin_module_strip_not_used_in_custom_mode_when_feature_disabled() throws MessagingException
    {
        //setup, but disable the feature
        globalEmailRequestsSettingsClient.setEmailTrimmingMode("CUSTOM");
        // Disabled explicitly so the outcome does not depend on the flag's site state left by
        // other tests.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_STRIPPING_RULES());
        doPluginModuleStripNotUsed();
    }

    @Test
    public void test__plugin_module_strip_not_used_in_smart_mode() throws MessagingException
    {
        //setup
        globalEmailRequestsSettingsClient.setEmailTrimmingMode("SMART");
        // Repeats the setup value so the test states its own precondition; the flag is left as it
        // is.
        doPluginModuleStripNotUsed();
    }

    private void doPluginModuleStripNotUsed() throws MessagingException
    {
        // plugin strip requires custom trim mode & the feature flag for this to be enabled.
        String expectedResultText = "This is the start of my message.\n" + "On another line!\n" + "With yet one more ..... oh no:\n"
                + "  --- STRIP strip StriP  ---\n" + "well, this seems like the end. I guess I will be deleted :( (or maybe not ... :) )";
        // Example: the sent body is expectedResultText, a newline, the reply marker, then two
        // lines. Only the part before the marker should survive.
        String testText = expectedResultText + "\n" + LANGUAGE_NEUTRAL_REPLY_MARKER + "\n" + "this comes after the reply marker, so should be removed in basic mode\n" + "and this line too";

        IncomingEmailCommentRequest issueRequest = new IncomingEmailCommentRequest(testProject.get().getProjectId(),
                customer.get().getEmail(),
                "servicedesk@sample.com",
                Collections.emptyList(),
                "to",
                "Subject Expect No Strip by Plugin Module as in Basic mode",
                testText,
                null,
                null,
                mailServerId,
                issueKey);

        Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.commentIssueViaEmail(issueRequest);
        assertThat(issueViaEmail, EitherMatchers.isRight(hasProperty("issueKey", is(issueKey))));

        Issue issue = backdoor.issueClient().get(issueKey);
        assertThat(issue, notNullValue());

        List<Comment> comments = issue.getComments();
        assertThat(comments, hasSize(1));

        Comment comment = getOnlyElement(comments);
        assertThat(comment.body, is(expectedResultText));
    }

    private static Message makeMessageFromResourceFile(String resourceName) throws MessagingException
    {
        // Try-with-resources closes the resource stream once the MimeMessage constructor has read
        // it.
        try (InputStream in = IncomingEmailStripTest.class.getResourceAsStream(resourceName))
        {
            return new MimeMessage(null, in);
        }
        catch (IOException e)
        {
            // Wrapping the IOException lets callers declare only MessagingException.
            throw new MessagingException("Could not read resource " + resourceName, e);
        }
    }

    private static Pair<String, String> extractTextAndHtml(Message message) throws MessagingException
    {
        // The text part is taken with whitespace kept, so the server's trimming sees the body
        // unchanged.
        String text = MailUtils.getBody(message, GetBodyOptions.PREFER_TEXT_BODY_NO_STRIP_WHITESPACE);
        // The identity converter returns the HTML part as raw markup, leaving conversion to wiki
        // text to the server under test.
        String html = MailUtils.getBody(message, GetBodyOptions.builder().preferHtmlPart().setHtmlConverter(newValue -> newValue).build());
        return Pair.pair(text, html);
    }

}
