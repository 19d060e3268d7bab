/*
 * Integration tests that check which request attachments a customer may fetch through the customer
 * portal shim client, judged by the HTTP status returned. The attachment tests share a flow: the
 * customer raises a request, the customer and an agent attach files with a visibility flag, then
 * the customer asks for each file or thumbnail and the status is asserted. The attachment client,
 * temporary directory and sample bytes are static state set up once in setup() and shared by every
 * test. The directory is deleted in afterAll(). Other tests check that non-numeric ids give 400
 * and that an attachment from an emailed request can be fetched.
 */
package it.com.tormevex.servicedesk.rest.customer.request;

import com.atlassian.jira.testkit.client.restclient.Attachment;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.util.concurrent.CopyOnWriteMap;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.client.CustomerPortalShimClient;
import it.com.tormevex.servicedesk.client.attachment.AttachedFile;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClientHelper;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailAttachment;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailIssueRequest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static io.atlassian.fugue.Option.some;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static org.hamcrest.CoreMatchers.anything;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestAttachmentPermissionServiceTest extends BaseServiceDeskIntegrationTest {
    /**
     * IT_HELP is resolved from this name on the fixture project, so it must match the name of a
     * request type that project offers.
     */
    private static final String GET_IT_HELP = "Get IT help";

    /**
     * Shared by every test and switched between users with as(), so each test sets the acting user
     * before every attach call rather than relying on whoever acted last.
     */
    private static AttachmentClient attachmentClient;
    /**
     * Directory where createAndAttachFile writes the files it uploads; it is removed once all
     * tests in the class have run.
     */
    private static File testDirectory;

    @Fixture
    private final UserFixture agent = UserFixture.createUser().build();

    @Fixture
    private final UserFixture customer = UserFixture.createUser().build();

    /**
     * The agent creates the project, and the customer is added with the CUSTOMER role, so the
     * customer sees the request as a portal user and not as an agent.
     */
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture
            .createProject(agent)
            .withUser(agent, AGENT).withUser(customer, CUSTOMER)
            .build();

    /**
     * These initializers call get() on the fixture fields, and Java runs field initializers in
     * declaration order, so they must stay below the fixture declarations.
     */
    private final UserResponse CUSTOMER_USER = customer.get();
    private final UserResponse AGENT_USER = agent.get();
    private final ProjectResponse serviceDesk = testProject.get();
    /**
     * Static so it can be filled once in setup(), which runs before any instance exists.
     */
    private static byte[] SAMPLE_IMAGE;

    private final long PROJECT_ID = serviceDesk.getProjectId();
    private final long IT_HELP = serviceDesk.requestType(GET_IT_HELP).getId();
    /**
     * The service desk id is distinct from PROJECT_ID: request creation and attachment upload take
     * the service desk id, while the incoming email setup takes the project id.
     */
    private final Long SERVICE_DESK_ID = serviceDesk.getServiceDeskId();

    @BeforeClass
    public static void setup() throws Base64DecodingException {
        attachmentClient = backdoor.attachmentClient();
        testDirectory = AttachmentClientHelper.createTemporaryDirectory("RequestAttachmentPermissionServiceTest");
        // Decoded once, and the same bytes are written into every file the tests attach.
        SAMPLE_IMAGE = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVQYV2P4DwABAQEAWk1v8QAAAABJRU5ErkJggg==");
    }

    @AfterClass
    public static void afterAll() {
        // deleteQuietly does not throw on failure, so a missing or locked directory does not fail
        // the test run.
        FileUtils.deleteQuietly(testDirectory);
    }

    @Test
    public void attachment_download_should_return_403_if_private() throws Base64DecodingException {
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(CUSTOMER_USER.getUsername(), CUSTOMER_USER.getPassword());
        // The empty map passes no extra field values, so the request holds only summary and
        // description.
        final CustomerRequestDTO request = customerRequestClient.createRequest(SERVICE_DESK_ID, IT_HELP, "Summary", some("Description"), CopyOnWriteMap.<String, String>newHashMap());
        final Long issueId = request.getIssueId();

        // Create Customer accessible attachment
        attachmentClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        // The boolean true makes the attachment visible to the customer; the customer uploads it,
        // so a 200 shows that owners can read their own uploads.
        AttachedFile customerAttached = attachmentClient.createAndAttachFile(
                testDirectory, "fileName1.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none()
        );

        // Add 2 agent attachments, one viewable by customer
        // one viewable only to internal users.
        attachmentClient.as(AGENT_USER.getUsername(), some(AGENT_USER.getPassword()));

        // Same call with true, but made by the agent, so a 200 shows that customer-visible agent
        // uploads are readable.
        AttachedFile agentAttachedViewable = attachmentClient.createAndAttachFile(
                testDirectory, "fileName2.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none()
        );

        // Passing false makes this agent upload internal only, which is the case expected to
        // return 403.
        AttachedFile agentAttachedNotViewable = attachmentClient.createAndAttachFile(
                testDirectory, "fileName3.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, false, Option.none()
        );

        // A separate client logged in as the customer, so every status below reflects the
        // customer's permissions and not the agent's last login on attachmentClient.
        final CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));

        // Customer can access the attachment they created
        assertThat("Customer can access attachment they uploaded",
                customerPortalShimClient.tryAttachmentRequest(customerAttached.getId(), customerAttached.getName(), issueId),
                is(200));

        // Customer can access the creating agent attachment created by the agent made visible to customer
        assertThat("Customer can access attachment an Agent uploaded and made public",
                customerPortalShimClient.tryAttachmentRequest(agentAttachedViewable.getId(), agentAttachedViewable.getName(), issueId),
                is(200));

        // Customer cannot access the creating agent attachment created by the agent made visible to agent only
        assertThat("Customer cannot access attachment an Agent uploaded and made internal only",
                customerPortalShimClient.tryAttachmentRequest(agentAttachedNotViewable.getId(), agentAttachedNotViewable.getName(), issueId),
                is(403));
    }

    /**
     * Same setup as the download test, but it asserts on the thumbnail endpoint, so thumbnails
     * must follow the same visibility rule as full downloads.
     */
    @Test
    public void attachment_thumbnail_download_should_return_403_if_private() throws Base64DecodingException {
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(CUSTOMER_USER.getUsername(), CUSTOMER_USER.getPassword());
        final CustomerRequestDTO request = customerRequestClient.createRequest(SERVICE_DESK_ID, IT_HELP, "Summary", some("Description"), CopyOnWriteMap.<String, String>newHashMap());
        final Long issueId = request.getIssueId();

        // Create Customer accessible attachment
        attachmentClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));
        AttachedFile customerAttached = attachmentClient.createAndAttachFile(
                testDirectory, "fileName1.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none()
        );

        // Add 2 agent attachments, one viewable by customer
        // one viewable only to internal users.
        attachmentClient.as(AGENT_USER.getUsername(), some(AGENT_USER.getPassword()));

        AttachedFile agentAttachedViewable = attachmentClient.createAndAttachFile(
                testDirectory, "fileName2.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none()
        );

        AttachedFile agentAttachedNotViewable = attachmentClient.createAndAttachFile(
                testDirectory, "fileName3.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, false, Option.none()
        );

        final CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));

        // Customer can access the attachment they created
        assertThat("Customer can access attachment thumbnail they uploaded",
                customerPortalShimClient.tryAttachmentThumbnailRequest(customerAttached.getId(), customerAttached.getName(), issueId),
                is(200));

        // Customer can access the creating agent attachment created by the agent made visible to customer
        assertThat("Customer can access attachment thumbnail an Agent uploaded and made public",
                customerPortalShimClient.tryAttachmentThumbnailRequest(agentAttachedViewable.getId(), agentAttachedViewable.getName(), issueId),
                is(200));

        // Customer cannot access the creating agent attachment created by the agent made visible to agent only
        assertThat("Customer cannot access attachment thumbnail an Agent uploaded and made internal only",
                customerPortalShimClient.tryAttachmentThumbnailRequest(agentAttachedNotViewable.getId(), agentAttachedNotViewable.getName(), issueId),
                is(403));
    }

    /**
     * No request or attachment is created here; the ids are passed as strings to reach the URL
     * parsing directly.
     */
    @Test
    public void malformed_request_should_return_400() throws Base64DecodingException {
        final CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));

        // A non-numeric issue id with a numeric attachment id; "11111" need not exist, because a
        // format error is expected to give 400 rather than a lookup status.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("11111", "IrrelevantName.png", "MALFORMED"),
                is(400));
        // A non-numeric attachment id with a numeric issue id.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("MALFORMED", "IrrelevantName.png", "11111"),
                is(400));
        // Both ids non-numeric.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("MALFORMED", "IrrelevantName.png", "MALFORMED"),
                is(400));
    }

    @Test
    public void issue_created_via_email_with_included_markup_is_visible() {
        final String FILENAME = "fileName.png";
        // The body wraps the file name in exclamation marks, which refers to the attachment by
        // name. The test checks that an attachment referenced this way is still returned to the
        // customer.
        final String MESSAGE_BODY = "Body !" + FILENAME + "!";

        final CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword()));

        IncomingEmailBackDoorClient incomingEmailBackDoorClient = backdoor.incomingEmailBackdoorClient();
        // The email setup and issue creation run as admin, while the later attachment fetch runs
        // on the shim client as the customer.
        incomingEmailBackDoorClient.asAdmin();

        // setUp and getMailServerId return Either, and right().get() takes the success value;
        // settingId is kept because cleanUp needs it at the end.
        long settingId = incomingEmailBackDoorClient.setUp(PROJECT_ID, IT_HELP).right().get();
        long mailServerId = incomingEmailBackDoorClient.getMailServerId(settingId).right().get();

        final List<String> to = new ArrayList<>();
        to.add("servicedesk@sample.example");

        // The attachment's file name equals FILENAME, so the markup in MESSAGE_BODY refers to this
        // file.
        final IncomingEmailAttachment attachment = new IncomingEmailAttachment(FILENAME, "image/png", "1", "hey");
        // The sender is the customer's email, so the created issue is tied to that customer; the
        // same body is given for both body arguments.
        final IncomingEmailIssueRequest issueRequest = new IncomingEmailIssueRequest(PROJECT_ID, CUSTOMER_USER.getEmail(), Collections.emptyList(), Collections.emptyList(), to, "Subject", MESSAGE_BODY, MESSAGE_BODY, attachment, mailServerId);

        final Either<ClientResponse, IssueViaEmailResponse> issueViaEmail = incomingEmailBackDoorClient.createIssueViaEmail(issueRequest);

        // Check that issue has been created with no problems.
        assertThat(issueViaEmail, isRight(anything()));
        String issueKey = issueViaEmail.right().get().getIssueKey();

        Issue issue = backdoor.issueClient().get(issueKey);
        // The email carries a single attachment, so index 0 is the file named FILENAME; the id
        // arrives as a string and is parsed to long.
        long attachmentId = Long.parseLong(issue.fields.attachment.get(0).id);

        // This overload takes numeric ids, and the issue id is parsed from the issue fetched by
        // key.
        assertThat("Accessing Attachment from email with included markup returns 200",
                customerPortalShimClient.tryAttachmentRequest(attachmentId, FILENAME, Long.parseLong(issue.id)),
                is(200));

        // Removes the incoming email setting created by setUp.
        incomingEmailBackDoorClient.cleanUp(settingId);
    }
}
