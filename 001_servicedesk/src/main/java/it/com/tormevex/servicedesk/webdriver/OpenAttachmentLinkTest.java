/*
 * An unauthenticated visitor opens an attachment link through the customer shim URL, and the test
 * checks they are sent to the customer login page and, after logging in, land on the raw
 * attachment. Once per class, a temporary directory holding the attachment file is created; it is
 * deleted after all tests. Before each test, open access is enabled, the request type and service
 * desk ids are looked up, a request is raised and the file attached as the customer, and the link
 * is built from the resulting ids. The statics are shared by every test in the class.
 */
package it.com.tormevex.servicedesk.webdriver;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.portal.CustomerLoginPage;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.util.concurrent.CopyOnWriteMap;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.attachment.AttachedFile;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClientHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class OpenAttachmentLinkTest extends BaseServiceDeskWebDriverTest
{
    private static final String ATTACHMENT_FILE_NAME = "attachment.txt";
    private static final String ATTACHMENT_CONTENT = "this is attachment content";
    private static final String GET_IT_HELP = "Get IT help";
    /**
     * Created once in the class setup and deleted in afterAll; the attachment file written there
     * is reused by each test.
     */
    private static File testDirectory;
    private static AttachmentClient attachmentClient;

    @Fixture private final UserFixture adminUser = UserFixture.createUser().build();
    @Fixture private final UserFixture customerUser = UserFixture.createUser().build();
    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(adminUser)
            .withUser(adminUser, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customerUser, UserRole.CUSTOMER).build();
    /**
     * Filled in by setup before each test; the verification step also matches the browser URL
     * against it.
     */
    private String attachmentLink = "";

    private long itHelp;
    private long serviceDeskId;
    /**
     * Set as a side effect of createRequestWithAttachment and read by getAttachmentLink, so those
     * two calls must stay in that order.
     */
    private long customerAttachedId;

    @Before
    public void setup() throws IOException
    {
        // Enabled before the request is created, since the customer raises the request through the
        // client below.
        backdoor.signupBackdoorClient().enableOpenAccess(project.get().getProjectId());
        itHelp = project.get().requestType(GET_IT_HELP).getId();
        serviceDeskId = project.get().getServiceDeskId();

        // Must run before getAttachmentLink because it sets customerAttachedId, which the link
        // embeds.
        CustomerRequestDTO request = createRequestWithAttachment();
        attachmentLink = getAttachmentLink(request);
    }

    @BeforeClass
    public static void setupClass() throws IOException
    {
        attachmentClient = backdoor.attachmentClient();
        // The directory prefix is the test name; the file written next is what gets attached to
        // each new request.
        testDirectory = AttachmentClientHelper.createTemporaryDirectory("OpenAttachmentLinkTest");

        File attachmentFile = new File(testDirectory, ATTACHMENT_FILE_NAME);
        FileUtils.writeStringToFile(attachmentFile, ATTACHMENT_CONTENT);
    }

    @AfterClass
    public static void afterAll()
    {
        FileUtils.deleteQuietly(testDirectory);
    }

    @Test
    public void redirect_customer_to_log_in_when_unauthenticated_users_tries_to_open_attachment()
    {
        goToAttachmentLink(attachmentLink);

        WebDriver driver =  product.getTester().getDriver().getDriver();
        // Waits up to 10 seconds for the redirect to the customer login page before binding it.
        new WebDriverWait(driver, 10).until(ExpectedConditions.urlContains("servicedesk/customer/user/login"));

        CustomerLoginPage loginPage = product.getPageBinder().bind(CustomerLoginPage.class);
        // No destination is given, so the attachment check below depends on the login flow
        // returning the user to the link they first requested.
        loginPage.loginWithoutDestination(customerUser.get().getUsername(), customerUser.get().getPassword());

        verifyAttachmentOpened();
    }

    private String getAttachmentLink(CustomerRequestDTO customerRequestDTO)
    {
        // The attachment id appears twice via the positional %1$s. For example, id 42 and issue
        // 1001 give /secure/attachment/42/42_attachment.txt?fromIssue=1001.
        return String.format("/secure/attachment/%1$s/%1$s_%2$s?fromIssue=%3$s", customerAttachedId, ATTACHMENT_FILE_NAME, customerRequestDTO.getIssueId());
    }

    private void goToAttachmentLink(String attachmentLink)
    {
        // The link is prefixed with the customer shim path, so the request goes through the
        // customer-facing entry point rather than directly to the attachment.
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/servicedesk/customershim" + attachmentLink);
    }

    private void verifyAttachmentOpened()
    {
        WebDriver driver =  product.getTester().getDriver();
        new WebDriverWait(driver, 10).until(ExpectedConditions.urlContains(attachmentLink));
        WebElement body = new WebDriverWait(driver, 10).until(ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
        // The plain-text file is rendered by the browser inside the body element, so its text must
        // equal the written content exactly.
        MatcherAssert.assertThat("Attachment content should be what we originally attached", body.getText(), Matchers.is(ATTACHMENT_CONTENT));
    }

    private CustomerRequestDTO createRequestWithAttachment() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // The request is raised as the customer so the customer owns it when later opening the
        // attachment.
        customerRequestClient.loginAs(customerUser.get().getUsername(), customerUser.get().getPassword());
        CustomerRequestDTO request = customerRequestClient.createRequest(
                serviceDeskId,
                itHelp,
                "Summary",
                Option.some("Description"),
                CopyOnWriteMap.newHashMap()
        );

        final Long issueId = request.getIssueId();

        // The attachment client is switched to the customer's credentials before attaching, so the
        // file is added by the customer.
        attachmentClient.as(customerUser.get().getUsername(), Option.some(customerUser.get().getPassword()));
        AttachedFile customerAttached = attachmentClient.createAndAttachFile(testDirectory, ATTACHMENT_FILE_NAME, ATTACHMENT_CONTENT, serviceDeskId, issueId, true, Option.none());
        customerAttachedId = customerAttached.getId();
        return request;
    }
}
