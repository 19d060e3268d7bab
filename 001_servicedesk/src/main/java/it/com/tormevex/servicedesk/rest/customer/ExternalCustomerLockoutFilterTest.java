/*
 * Checks over HTTP how the server answers requests sent with a portal customer's credentials.
 * Browsing an issue or reading the Jira applicationrole REST resource returns a 302 redirect into
 * the customer portal. The Jira myself resource, two resources under /rest/fooapi/1 and a
 * customershim avatar resource return 200. Before each test, setup builds a fresh project with an
 * admin and two customers and records its service desk, portal and first request type ids. It also
 * builds four REST clients that differ only in path prefix, and the tests then call them as one of
 * the customers.
 */
package it.com.tormevex.servicedesk.rest.customer;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.baseTestSetup;
import static java.util.Collections.emptyMap;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

public class ExternalCustomerLockoutFilterTest extends BaseServiceDeskIntegrationTest {

    /**
     * Every test reuses these static users, but setup registers them again in each fresh project,
     * so their project roles are per test.
     */
    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER1 = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER2 = UserWithRoles.customerUser();

    private int serviceDeskId;
    private int requestTypeId;
    private int portalId;

    private RestClient issueBrowseClient;
    private RestClient jiraRestClient;
    private RestClient fooRestClient;
    private RestClient customerShimClient;

    @Before
    public void setup() {
        // A random 10-character key gives every test its own project, so requests created by one
        // test never show up in another.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(ADMIN, CUSTOMER1, CUSTOMER2);

        IntegrationTestSetup testSetup = baseTestSetup(projectKey, users)
                .buildData();

        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        // Only the first project and its first request type are used; the ids are needed to create
        // requests and to build the expected portal URL.
        ProjectResponse project = setupData.getProjectSetupResponses().get(0);
        // Math.toIntExact throws ArithmeticException instead of silently truncating if an id does
        // not fit in an int.
        serviceDeskId = Math.toIntExact(project.getServiceDeskId());
        portalId = Math.toIntExact(project.getPortalId());

        requestTypeId = Math.toIntExact(project
                .getRequestTypeResponses()
                .get(0)
                .getId()
        );

        // All four clients point at the same base URL and differ only in the path prefix that
        // resources are resolved against.
        issueBrowseClient = new RestClient(environmentData().getBaseUrl().toString(), "/browse");
        jiraRestClient = new RestClient(environmentData().getBaseUrl().toString(), "/rest/api/latest");
        fooRestClient = new RestClient(environmentData().getBaseUrl().toString(), "/rest/fooapi/1");
        customerShimClient = new RestClient(environmentData().getBaseUrl().toString(), "/servicedesk/customershim");
    }

    @Test
    public void redirect_external_customer_to_issue_in_portal() {
        // The request is created as CUSTOMER1 through the backdoor, so CUSTOMER1 is its reporter
        // and can view it.
        backdoor.customerRequestClient().loginAs(CUSTOMER1.getUsername(), CUSTOMER1.getPassword());

        CustomerRequestDTO requestResponse = backdoor
                .customerRequestClient()
                .createRequest(serviceDeskId, requestTypeId, "Test issue", some("Test description"), emptyMap());

        String issueKey = requestResponse.getIssueKey();

        ClientResponse response = issueBrowseClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource(issueKey)
                .get(ClientResponse.class);

        assertThat(response.getStatus(), equalTo(ClientResponse.Status.FOUND.getStatusCode()));

        // The Location header comes back as a list of values, so toString wraps the URL in
        // brackets; that is why the expected suffixes end in "]".
        String redirectUrl = response.getHeaders().get("Location").toString();

        // With portal 3 and issue ABC-1, the header reads like
        // "[.../servicedesk/customer/portal/3/ABC-1]".
        assertThat(
                redirectUrl,
                endsWith(String.format("/servicedesk/customer/portal/%s/%s]", portalId, issueKey))
        );
    }

    @Test
    public void redirect_external_customer_to_portal_of_portals_when_issue_cannot_be_viewed() {
        backdoor.customerRequestClient().loginAs(CUSTOMER1.getUsername(), CUSTOMER1.getPassword());

        CustomerRequestDTO requestResponse = backdoor
                .customerRequestClient()
                .createRequest(serviceDeskId, requestTypeId, "Test issue", some("Test description"), emptyMap());

        String issueKey = requestResponse.getIssueKey();

        // CUSTOMER2 is in the same project but did not raise the request, so the issue cannot be
        // viewed and the redirect goes to the list of portals instead of the issue.
        ClientResponse response = issueBrowseClient
                .as(CUSTOMER2.getUsername(), some(CUSTOMER2.getPassword()))
                .resource(issueKey)
                .get(ClientResponse.class);

        assertThat(response.getStatus(), equalTo(ClientResponse.Status.FOUND.getStatusCode()));

        String redirectUrl = response.getHeaders().get("Location").toString();

        assertThat(
                redirectUrl,
                endsWith("/servicedesk/customer/portals]")
        );
    }

    @Test
    public void redirect_external_customer_to_portal_of_portals_when_accessing_jira() {
        // A general Jira REST resource is redirected to the portals list rather than served,
        // unlike the myself resource in the next test.
        ClientResponse response = jiraRestClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource("applicationrole")
                .get(ClientResponse.class);

        assertThat(
                response.getStatus(),
                equalTo(ClientResponse.Status.FOUND.getStatusCode())
        );

        String redirectUrl = response.getHeaders().get("Location").toString();

        assertThat(redirectUrl, endsWith("/servicedesk/customer/portals]"));
    }

    @Test
    public void external_customer_get_200_when_accessing_jira_myself() {
        ClientResponse response = jiraRestClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource("myself")
                .get(ClientResponse.class);

        assertThat(
                response.getStatus(),
                is(ClientResponse.Status.OK.getStatusCode())
        );
    }

    @Test
    public void external_customer_get_200_when_accessing_arbitrary_anonymous_rest_resource() {
        // The same customer credentials reach both the anonymous and the protected resource under
        // /rest/fooapi/1 with a 200.
        ClientResponse response = fooRestClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource("foo/anon")
                .get(ClientResponse.class);

        assertThat(
                response.getStatus(),
                is(ClientResponse.Status.OK.getStatusCode())
        );
    }

    @Test
    public void external_customer_get_200_when_accessing_arbitrary_protected_rest_resource() {
        ClientResponse response = fooRestClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource("foo/protected")
                .get(ClientResponse.class);

        assertThat(
                response.getStatus(),
                is(ClientResponse.Status.OK.getStatusCode())
        );
    }

    @Test
    public void external_customer_get_200_when_viewing_customershim_resource() {
        // Both query parameters select which avatar the customershim resource serves; the test
        // only checks that a customer gets a 200 for it.
        ClientResponse response = customerShimClient
                .as(CUSTOMER1.getUsername(), some(CUSTOMER1.getPassword()))
                .resource("secure/viewavatar")
                .queryParam("avatarType", "SD_REQTYPE")
                .queryParam("avatarId", "11000")
                .get(ClientResponse.class);

        assertThat(
                response.getStatus(),
                is(ClientResponse.Status.OK.getStatusCode())
        );
    }
}
