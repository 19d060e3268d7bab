/*
 * Integration tests for the customer channels REST resource. A class rule restores an empty data
 * set, and setUpClass then builds a customer user and two extra projects through the test-data
 * backdoor and attaches an incoming email channel to project ONE's first request type. Each test
 * sets the identity on the client, fetches the channel config for one project key, and checks the
 * portal and email-settings URLs, the email flag and address, the right to manage the address and
 * the request-type flag. Every test reads the static fields that setUpClass fills, and the
 * browse-permission test leaves its group and permission changes in place for the rest of the
 * class.
 */
package it.com.tormevex.servicedesk.rest.customerchannels;

import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.CustomerChannelsClient;
import it.com.tormevex.servicedesk.client.requestresponse.CustomerChannelsResponse;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getRandomString;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest;
import static it.com.tormevex.servicedesk.util.RestAssertUtil.assertRestResponseIsOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Category(CanAffectOtherTests.class)
public class CustomerChannelsResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh client and must pick
     * an identity before its request.
     */
    private final CustomerChannelsClient customerChannelsClient = backdoor.customerChannelsClient();
    private static final String EMAIL_CHANNEL_USERNAME = "user1";
    /**
     * The address the tests expect back for the channel; it matches the username and host that
     * setUpClass passes to addEmailChannel.
     */
    private static final String EMAIL_CHANNEL_ADDRESS = "user1@localhost";

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    private static ProjectResponse projectOne;
    private static String noEmailnoRequestProjectKey;
    private static String noEmailValidRequestProjectKey;
    /**
     * A plain Jira testkit backdoor, used only for the user-group and permission-scheme changes in
     * the browse-permission test.
     */
    private static final Backdoor jiraBackdoor = new Backdoor(environmentData());

    @BeforeClass
    public static void setUpClass() {
        // Random 10-character keys keep the two extra projects apart from each other and from
        // project ONE.
        noEmailnoRequestProjectKey = getRandomString(10);
        noEmailValidRequestProjectKey = getRandomString(10);

        final TestDataContext ctx = getSimplestSetupForIntegrationTest();

        // The end user gets no project rights here; it gains browse access only inside the
        // browse-permission test. Neither extra project gets an email channel, and each name
        // includes its key.
        ctx.createUser("ronald")
                .password("ronald")
                .email("customer@example.com")
                .fullName("Test Customer")
                .endUser()
                .createProject(noEmailValidRequestProjectKey)
                .name(String.format("NoEmailSetupProject HasValidRequestType %s", noEmailValidRequestProjectKey))
                .endProject()
                .createProject(noEmailnoRequestProjectKey)
                .name(String.format("NoEmailSetupProject NoValidRequestType %s", noEmailnoRequestProjectKey))
                .endProject();

        final IntegrationTestSetupResponse setUpResponse = backdoor.testSetupBackdoor().setupTestData(ctx.buildData());
        // Project ONE comes from the simplest setup, not from the chain above, and it is the only
        // project that receives an email channel.
        projectOne = setUpResponse.projectByName("ONE");
        // The check comes before get(0), so an empty request-type list fails with a clear message
        // instead of an index exception.
        assertTrue("Project must have at least one request type", projectOne.getRequestTypeResponses().size() > 0);
        // The channel is tied to this first request type. Its id is cast to int for
        // addEmailChannel, and the call passes the channel username, the imap protocol, the host
        // and the port as a string.
        RequestTypeResponse requestTypeResponse = projectOne.getRequestTypeResponses().get(0);

        // add incoming email channel
        backdoor.incomingEmailBackdoorClientScala().addEmailChannel(projectOne.getProjectId(), (int) requestTypeResponse.getId(), EMAIL_CHANNEL_USERNAME, "imap", "localhost", "1234", false);
    }

    @Test
    public void testAdminCanViewAndCanManageAddress() {
        customerChannelsClient.asAdmin();

        Either<ClientResponse, CustomerChannelsResponse> responseEither = customerChannelsClient.getCustomerChannelsConfig(projectOne.getProjectKey());

        assertRestResponseIsOK("Failed to get customer channels config through API", responseEither);
        CustomerChannelsResponse response = responseEither.right().get();
        // Only the suffix is compared because the base URL depends on the test environment. The
        // portal path uses the portal id, while the settings path uses the project key.
        assertTrue("Portal URL should be valid", response.getPortalUrl().endsWith(String.format("/servicedesk/customer/portal/%s", projectOne.getPortalId())));
        assertTrue("Email settings URL should be valid", response.getEmailSettingsUrl().endsWith(String.format("/servicedesk/admin/%s/email-settings", projectOne.getProjectKey())));
        assertEquals("Email settings should be enabled", true, response.isEmailEnabled());
        assertEquals("Email address should be valid", EMAIL_CHANNEL_ADDRESS, response.getEmailAddress());
        assertEquals("Admin should be able to manage email address", true, response.isCanManageAddress());
        // This holds for project ONE because its first request type was bound to the email channel
        // in setUpClass.
        assertEquals("Should have at least one valid request type", true, response.isHasValidRequestType());
    }

    @Test
    public void testAgentCanViewButCannotManageAddress() {
        customerChannelsClient.asAshton();

        Either<ClientResponse, CustomerChannelsResponse> responseEither = customerChannelsClient.getCustomerChannelsConfig(projectOne.getProjectKey());

        assertRestResponseIsOK("Failed to get customer channels config through API", responseEither);
        CustomerChannelsResponse response = responseEither.right().get();
        assertTrue("Portal URL should be valid", response.getPortalUrl().endsWith(String.format("/servicedesk/customer/portal/%s", projectOne.getPortalId())));
        // An agent gets an empty string, not null, for the settings URL, while the email address
        // itself stays visible.
        assertEquals("Agent should not see email settings url", "", response.getEmailSettingsUrl());
        assertEquals("Email settings should be enabled", true, response.isEmailEnabled());
        assertEquals("Email address should be valid", EMAIL_CHANNEL_ADDRESS, response.getEmailAddress());
        assertEquals("Agent should not be able to manage email address", false, response.isCanManageAddress());
        assertEquals("Should have at least one valid request type", true, response.isHasValidRequestType());
    }

    @Test
    public void testUsersWithBrowsePermissionCanViewButCannotManageAddress() {
        // make the customer user a valid collaborator
        jiraBackdoor.usersAndGroups().addUserToGroup("ronald", "jira-users");
        // Group membership plus browse permission on project ONE's scheme lets this customer read
        // the config. Neither change is undone, so later tests in this class also run with them in
        // place.
        jiraBackdoor.permissionSchemes().addUserPermission(projectOne.getPermissionSchemeId(), new ProjectPermissionKey("BROWSE_PROJECTS"), "ronald");
        customerChannelsClient.asRonald();

        Either<ClientResponse, CustomerChannelsResponse> responseEither = customerChannelsClient.getCustomerChannelsConfig(projectOne.getProjectKey());

        assertRestResponseIsOK("Failed to get customer channels config through API", responseEither);
        CustomerChannelsResponse response = responseEither.right().get();
        assertTrue("Portal URL should be valid", response.getPortalUrl().endsWith(String.format("/servicedesk/customer/portal/%s", projectOne.getPortalId())));
        // A collaborator with browse permission sees the same limited view as an agent: an empty
        // settings URL and no right to manage the address.
        assertEquals("Collaborators should not see email settings url", "", response.getEmailSettingsUrl());
        assertEquals("Email settings should be enabled", true, response.isEmailEnabled());
        assertEquals("Email address should be valid", EMAIL_CHANNEL_ADDRESS, response.getEmailAddress());
        assertEquals("Collaborators should not be able to manage email address", false, response.isCanManageAddress());
        assertEquals("Should have at least one valid request type", true, response.isHasValidRequestType());
    }

    @Test
    public void testNoEmailSetupAndHasValidRequestTypeAsAdmin() {
        customerChannelsClient.asAdmin();

        // This project got no email channel in setUpClass, so the response should show email
        // disabled and an empty address. The test does not check the URLs or the right to manage
        // the address.
        Either<ClientResponse, CustomerChannelsResponse> responseEither = customerChannelsClient.getCustomerChannelsConfig(noEmailValidRequestProjectKey);

        assertRestResponseIsOK("Failed to get customer channels config through API", responseEither);
        CustomerChannelsResponse response = responseEither.right().get();
        assertEquals("Email settings should be disabled", false, response.isEmailEnabled());
        assertEquals("Email address should be empty", "", response.getEmailAddress());
        assertEquals("Should have at least one valid request type", true, response.isHasValidRequestType());
    }
}
