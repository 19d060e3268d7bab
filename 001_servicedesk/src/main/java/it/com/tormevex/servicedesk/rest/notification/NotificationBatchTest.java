/*
 * Checks that several queued notification entries for one customer leave the server as a single
 * HTML email. executeBatch creates a customer request to obtain an issue key and queues three
 * entries for that issue through the notifications backdoor as the admin. It then flushes the
 * queue and waits for mail addressed to the reporter that contains a marker string. The test reads
 * that one message and looks for the HTML content of all three entries and a footer. before()
 * switches the reporter to HTML notifications, which the test relies on when it reads the mail's
 * HTML body.
 */
package it.com.tormevex.servicedesk.rest.notification;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.servicedesk.internal.api.visiblefortesting.request.NotificationBatchQueueEntryRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.icegreen.greenmail.store.FolderException;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.backdoor.NotificationsBackdoorClient;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.CustomerRequestTestHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.hamcrest.Matchers;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static org.hamcrest.CoreMatchers.any;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class NotificationBatchTest extends BaseServiceDeskIntegrationTest {
    private static final String ISSUE_SUMMARY = "My Issue";
    /**
     * Static, so one helper instance is shared by every test in the class.
     */
    private static final CustomerRequestTestHelper customerRequestTestHelper = new CustomerRequestTestHelper();

    private NotificationsBackdoorClient notificationsBackdoorClient;

    @Rule
    public OutgoingMailEnabledRule outgoingMailEnabledRule = new OutgoingMailEnabledRule(mailSupport);

    @Fixture
    private UserFixture ADMIN = createUser().build();

    @Fixture
    private UserFixture REPORTER_CUSTOMER = createUser().build();

    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(REPORTER_CUSTOMER, UserRole.CUSTOMER)
            .build();

    private ProjectResponse project;
    private UserResponse admin;
    private UserResponse reporterCustomer;

    @Before
    public void before() throws JSONException {
        admin = ADMIN.get();
        reporterCustomer = REPORTER_CUSTOMER.get();
        project = projectFixture.get();
        // Stored in a field so executeBatch can switch the client's user and flush through it.
        notificationsBackdoorClient = backdoor.notificationsBackdoorClient();
        // Needed because the test reads the mail through getHtmlMailContent and searches its HTML
        // body.
        backdoor.userProfile().changeUserNotificationType(reporterCustomer.getUsername(), "html");
    }

    @Test
    public void testEmailBatching() throws InterruptedException, MessagingException, FolderException, JSONException {
        // Asks for exactly one message: the three entries go out in one flush, so one email
        // matching recipient and marker is expected, not three.
        List<MimeMessage> receivedMessages = executeBatch(1, reporterCustomer.getEmail(), "batching test");

        assertThat("One matching message received", receivedMessages, Matchers.hasSize(1));

        Document emailContent = mailSupport.getHtmlMailContent(receivedMessages.get(0));

        // Each entry's text is the marker followed by the numbered content, for example "batching
        // test this is the html content0", so a substring search on the content part finds it.
        assertThat("content of first batch entry is in the email", emailContent.body().html(), containsString("this is the html content0"));
        assertThat("content of second batch entry is in the email", emailContent.body().html(), containsString("this is the html content1"));
        assertThat("content of third batch entry is in the email", emailContent.body().html(), containsString("this is the html content2"));

        // The footer is checked apart from the entries, so the batched email has to include it as
        // well as the three contents.
        assertThat("Footer is found in the message", emailContent.body().html(), containsString("sent you this message"));
    }

    private CustomerRequestDTO createRequest() throws InterruptedException {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        return customerRequestTestHelper.createRequest(
                reporterCustomer.getUsername(),
                reporterCustomer.getPassword(),
                customerRequestClient, project, "Get IT help", "My Issue", "My Issue Description");
    }

    private List<NotificationBatchQueueEntryRequest> createBatchRequests(String issueKey, String marker) {
        List<NotificationBatchQueueEntryRequest> requests = new ArrayList<>();

        // Three entries, numbered 0 to 2; the test checks for content0, content1 and content2, so
        // changing the count means changing those assertions.
        for (int i = 0; i < 3; i++) {
            requests.add(new NotificationBatchQueueEntryRequest(
                    reporterCustomer.getUsername(),
                    admin.getUsername(), project.getProjectId(),
                    issueKey,
                    marker + " this is the html content" + i,
                    marker + " this is the text content" + i,
                    ""));
        }

        return requests;
    }

    private List<MimeMessage> executeBatch(int numMessages, String recipientEmail, String marker) throws InterruptedException, FolderException {
        // The admin makes the backdoor calls, while the customer request is created with the
        // reporter's own username and password.
        notificationsBackdoorClient.asUser(ADMIN.get());

        String issueKey = createRequest().getIssueKey();

        // addEntriesAndFlush returns Left with the raw client response on failure and Right with a
        // string on success.
        Either<ClientResponse, String> response = notificationsBackdoorClient.addEntriesAndFlush(createBatchRequests(issueKey, marker));

        // Checking the response first makes a failed flush fail here, instead of as a wait for
        // mail that never arrives.
        assertThat(response, EitherMatchers.isRight(any(String.class)));

        // Both filters must match: the recipient address and the marker, which starts every
        // entry's content. Other mail to the reporter without the marker is not counted toward
        // numMessages.
        return mailSupport.waitForMatchingThenRetrieveAndClear(numMessages,
                mailSupport.hasExpectedRecipient(recipientEmail).and(
                        mailSupport.containsExpectedText(marker)));
    }
}
