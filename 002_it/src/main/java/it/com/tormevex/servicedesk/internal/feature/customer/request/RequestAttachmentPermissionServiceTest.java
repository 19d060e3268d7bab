/*
 * Integration tests for which request attachments a customer may download through the customer
 * portal. Each permission test creates a request as the customer, then uploads the same image
 * three times through one shared attachment client: once as the customer, then twice as the agent,
 * once public and once internal. It then checks the HTTP status the portal returns to the customer
 * for each file or its thumbnail. Per-class setup creates the temporary upload directory and
 * decodes the image bytes, and the after-class hook deletes that directory. A third test sends
 * non-numeric ids and expects 400.
 */
package it.com.tormevex.servicedesk.internal.feature.customer.request;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.util.concurrent.CopyOnWriteMap;

import it.com.tormevex.servicedesk.client.CustomerPortalShimClient;
import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.attachment.Attachment;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClientHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * 'issue' is a JIRA term, but when in Service Desk, that term is understood to be a 'Request'
 */
@RunWith (ServiceDeskStatelessTestRunner.class)
public class RequestAttachmentPermissionServiceTest extends BaseServiceDeskIntegrationTest {
    // Name of the request type that the constructor looks up in the fixture project to get its id.
    private static final String GET_IT_HELP = "Get IT help";
    // Key in the map returned by createRequest that holds the new request's id.
    private static final String ISSUE_ID_KEY = "issueId";
    // Captures the digits after the first "attachment/" in a link, e.g. ".../attachment/10200"
    // yields "10200".
    private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("attachment\\/(\\d+)");

    // Shared by all tests; each test calls as() to choose the acting user, so uploads belong to
    // whoever was set last.
    private static AttachmentClient attachmentClient;
    // Created once in setup and deleted in afterAll; createFile writes every upload into it.
    private static File testDirectory;

    // The agent is passed to createProject and both users are given roles in the project: AGENT
    // for the agent, CUSTOMER for the customer.
    @Fixture
    private UserFixture agent = UserFixture.createUser().build();
    @Fixture
    private UserFixture customer = UserFixture.createUser().build();
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(agent)
            .withUser(agent, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    private UserResponse CUSTOMER_USER;
    private UserResponse AGENT_USER;
    private ProjectResponse serviceDesk;
    // Filled once in setup; every upload in every test sends these same bytes.
    private static byte[] SAMPLE_IMAGE;

    // Id of the GET_IT_HELP request type; it is narrowed to int with Math.toIntExact when a
    // request is created.
    private final long IT_HELP;
    private final Long SERVICE_DESK_ID;

    // Reads the fixtures' user and project values, so each fixture must already hold its value
    // when a test instance is built.
    public RequestAttachmentPermissionServiceTest() {
        this.CUSTOMER_USER = customer.get();
        this.AGENT_USER = agent.get();
        this.serviceDesk = testProject.get();

        // Depends on the fixture project having a request type named GET_IT_HELP.
        IT_HELP = serviceDesk.requestType(GET_IT_HELP).getId();
        SERVICE_DESK_ID = serviceDesk.getServiceDeskId();
    }

    @BeforeClass
    public static void setup () throws Base64DecodingException {
        // Runs once before any test, so the client and directory are shared by every test in the
        // class.
        attachmentClient = backdoor.attachmentClient();
        testDirectory = AttachmentClientHelper.createTemporaryDirectory(RequestAttachmentPermissionServiceTest.class.getSimpleName());

        // 1x1 PNG image
        SAMPLE_IMAGE = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVQYV2P4DwABAQEAWk1v8QAAAABJRU5ErkJggg==");
    }

    @AfterClass
    public static void afterAll ()
    {
        // deleteQuietly swallows any failure, so cleanup cannot fail the test class.
        FileUtils.deleteQuietly(testDirectory);
    }

    @Test
    public void RequestAttachmentPermissionService__attachment_download_should_return_403_if_private() throws Base64DecodingException {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        // Math.toIntExact throws ArithmeticException if an id exceeds the int range; the last
        // argument supplies an empty map of extra fields.
        Map request = customerRequestClient.createRequest(
                Math.toIntExact(SERVICE_DESK_ID),
                Math.toIntExact(IT_HELP),
                "Summary",
                Option.some("Description"),
                CopyOnWriteMap.newHashMap()
        );

        // Throws NullPointerException if the response lacks issueId, or NumberFormatException if
        // its value is not a number.
        Long issueId = Long.parseLong(request.get(ISSUE_ID_KEY).toString());

        AttachedFile customerAttached;
        AttachedFile agentAttachedViewable;
        AttachedFile agentAttachedNotViewable;
        // The shared client acts as the customer here, so the next upload is the customer's own
        // file.
        attachmentClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        customerAttached = createAndAttachFile(attachmentClient, "fileName1.png", SAMPLE_IMAGE, SERVICE_DESK_ID ,issueId, true, Option.none());

        // This switch must come before the agent uploads; without it those files would belong to
        // the customer and the 403 case would not test agent-internal files.
        attachmentClient.as(AGENT_USER.getUsername(), Option.some(AGENT_USER.getPassword()));

        agentAttachedViewable = createAndAttachFile(attachmentClient, "fileName2.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none());
        // isPublic false marks this file as internal only, the one case expected to return 403.
        agentAttachedNotViewable = createAndAttachFile(attachmentClient, "fileName3.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, false, Option.none());

        CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        // All three downloads are tried as the customer, since the test checks what the customer
        // may see.
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        assertThat("Customer can access attachment they uploaded",
                customerPortalShimClient.tryAttachmentRequest(customerAttached.getId(), customerAttached.getName(), issueId),
                is(200));

        assertThat("Customer can access attachment an Agent uploaded and made public",
                customerPortalShimClient.tryAttachmentRequest(agentAttachedViewable.getId(), agentAttachedViewable.getName(), issueId),
                is(200));

        assertThat("Customer cannot access attachment an Agent uploaded and made internal only",
                customerPortalShimClient.tryAttachmentRequest(agentAttachedNotViewable.getId(), agentAttachedNotViewable.getName(), issueId),
                is(403));
    }

    @Test
    public void RequestAttachmentPermissionService__attachment_thumbnail_download_should_return_403_if_private() throws Base64DecodingException {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        Map request = customerRequestClient.createRequest(
                Math.toIntExact(SERVICE_DESK_ID),
                Math.toIntExact(IT_HELP),
                "Summary",
                Option.some("Description"),
                CopyOnWriteMap.newHashMap()
        );

        Long issueId = Long.parseLong(request.get(ISSUE_ID_KEY).toString());

        AttachedFile customerAttached;
        AttachedFile agentAttachedViewable;
        AttachedFile agentAttachedNotViewable;
        attachmentClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        customerAttached = createAndAttachFile(attachmentClient, "fileName1.png", SAMPLE_IMAGE, SERVICE_DESK_ID ,issueId, true, Option.none());

        attachmentClient.as(AGENT_USER.getUsername(), Option.some(AGENT_USER.getPassword()));

        agentAttachedViewable = createAndAttachFile(attachmentClient, "fileName2.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, true, Option.none());
        agentAttachedNotViewable = createAndAttachFile(attachmentClient, "fileName3.png", SAMPLE_IMAGE, SERVICE_DESK_ID, issueId, false, Option.none());

        CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        assertThat("Customer can access attachment thumbnail they uploaded",
                customerPortalShimClient.tryAttachmentThumbnailRequest(customerAttached.getId(), customerAttached.getName(), issueId),
                is(200));

        assertThat("Customer can access attachment thumbnail an Agent uploaded and made public",
                customerPortalShimClient.tryAttachmentThumbnailRequest(agentAttachedViewable.getId(), agentAttachedViewable.getName(), issueId),
                is(200));

        assertThat("Customer cannot access attachment thumbnail an Agent uploaded and made internal only",
                customerPortalShimClient.tryAttachmentThumbnailRequest(agentAttachedNotViewable.getId(), agentAttachedNotViewable.getName(), issueId),
                is(403));
    }

    @Test
    public void RequestAttachmentPermissionService__malformed_request_should_return_400() throws Base64DecodingException {
        CustomerPortalShimClient customerPortalShimClient = backdoor.customerPortalShimClient();
        customerPortalShimClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));

        // Arguments are attachment id, name and issue id, so this case malforms only the issue id.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("11111", "IrrelevantName.png", "MALFORMED"),
                is(400));

        // Only the attachment id is malformed here.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("MALFORMED", "IrrelevantName.png", "11111"),
                is(400));

        // Both ids are malformed.
        assertThat("Accessing an attachment via a malformed url should return an error",
                customerPortalShimClient.tryAttachmentRequest("MALFORMED", "IrrelevantName.png", "MALFORMED"),
                is(400));
    }

    // Writes the bytes to testDirectory under fileName, uploads them to the issue as the client's
    // current user, and pairs the parsed attachment id with the file name.
    private AttachedFile createAndAttachFile(AttachmentClient attachmentClient, String fileName, byte[] fileContents, Long serviceDeskId, Long issueId, Boolean isPublic, Option<String> comment) {
        File customerFile = createFile(fileName, fileContents);
        Attachment customerAttached = attachmentClient.addAttachmentToIssue(serviceDeskId, issueId, customerFile, isPublic, comment);
        // -1 stands in when the link has no attachment id; getAttachmentIdFromAttachmentDTO also
        // maps an unparsable number to -1, so both cases give the same id.
        Long customerAttachmentId = getAttachmentIdFromAttachmentDTO(customerAttached).getOrElse(-1l);
        return new AttachedFile(customerAttachmentId, fileName);
    }

    // Same-named files in testDirectory are overwritten across tests. A write failure is thrown as
    // an UncheckedIOException.
    private File createFile(String fileName, byte[] fileContents) {
        File attachmentFile = new File(testDirectory, fileName);
        try {
            FileUtils.writeByteArrayToFile(attachmentFile, fileContents);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attachmentFile;
    }

    /**
     * WRAPPERS AND UTILITIES
     */

    private Option<Long> getAttachmentIdFromAttachmentDTO(Attachment attachment) {
        String uri = attachment.getLinks().getJiraRest().toString();
        Matcher m = ATTACHMENT_ID_PATTERN.matcher(uri);
        // find searches anywhere in the link and uses the first match.
        if (m.find()) {
            // NumberUtils.toLong returns -1 if the digits do not fit a long, e.g. a 20-digit id.
            return Option.some(NumberUtils.toLong(m.group(1), -1l));
        } else {
            return Option.none();
        }
    }

    // Holds the attachment id and the file name used at upload; tryAttachmentRequest and
    // tryAttachmentThumbnailRequest take both.
    private class AttachedFile {
        AttachedFile (Long id, String name) {
            this.id = id;
            this.name = name;
        }

        private Long id;
        private String name;

        public Long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }
    }
}
