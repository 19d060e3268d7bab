/*
 * Checks how new service desk requests get their customer organizations, both through the portal
 * and through incoming email. Fixtures create an admin agent, two customers and three
 * organizations: two linked to the project (the first holds both customers, the second only
 * customer2) and a third that holds customer1 but has no project. Portal tests create a request
 * for an organization and expect either exactly that organization on the issue or a
 * RuntimeException when the organization is not linked to the project. Email tests set up a mail
 * handler, create an issue from a customer's address and compare the issue's organizations with
 * the expected ones. After each test, any mail server that was set up is removed.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.json.models.issue.organization.CustomerOrganizationRestResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.IncomingEmailBackDoorClient;
import it.com.tormevex.servicedesk.backdoor.PortalRequestBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.IssueViaEmailResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.rest.incomingEmail.IncomingEmailIssueRequest;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.CoreMatchers;
import org.hamcrest.collection.IsIn;
import org.junit.After;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CreateRequestSharedWithOrganizationTest extends BaseServiceDeskIntegrationTest {
    private static final String SERVICEDESK_EMAIL = "servicedesk@helpdesk.example";

    private static final String IT_HELP = "Get IT help";

    /**
     * The feature-flag rule wraps the whole class for the customer-organization participants flag,
     * so the fixtures and every test run under it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS()
            )));

    /**
     * Field initialisers run for each test instance, so the organization field id is fetched again
     * for every test; the same id is the key both in the request payload and when reading the
     * issue's fields.
     */
    private final String ORGANIZATION_FIELD_ID = backdoor.organizationSetupClient().getCustomFieldId();

    private PortalRequestBackdoorClient portalRequestClient = backdoor.portalRequestBackdoorClient();
    private IssueClient issueClient = backdoor.issueClient();
    private IncomingEmailBackDoorClient incomingEmailClient = backdoor.incomingEmailBackdoorClient();

    @Fixture
    private UserFixture admin = UserFixture.createUser()
            .build();

    @Fixture
    private UserFixture customer1 = UserFixture.createUser()
            .build();

    @Fixture
    private UserFixture customer2 = UserFixture.createUser()
            .build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Fixture
    private CustomerOrganizationFixture samsung = CustomerOrganizationFixture
            .newOrganization()
            .name("Samsung")
            .project(project)
            .user(customer1)
            .user(customer2)
            .build();

    @Fixture
    private CustomerOrganizationFixture uber = CustomerOrganizationFixture
            .newOrganization()
            .name("Uber")
            .project(project)
            .user(customer2)
            .build();

    @Fixture
    private CustomerOrganizationFixture apple = CustomerOrganizationFixture
            .newOrganization()
            .name("apple")
            .user(customer1)
            .build();

    /**
     * The mail server id stays null unless setupEmail ran, which tells cleanUp whether there is
     * anything to remove.
     */
    private Long mailServerId = null;

    @Test
    public void customerCanCreateRequestSharedWithOrganizationHeBelongsTo() {
        String issueKey = createRequest(samsung, Option.none());
        validateOrganizationsInRequest(issueKey, Lists.newArrayList(samsung));
    }

    /**
     * The third organization contains customer1 but is not linked to the project, so the test
     * passes only if creating the request throws a RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void customerCannotCreateRequestSharedWithOrganizationHeBelongsToButNotAssociatedWithProject() {
        createRequest(apple, Option.none());
    }

    @Test
    public void agentCanCreateRequestSharedWithOrganizationOnBehalfOfCustomer() {
        // Giving a reporter makes createRequest submit as the admin agent with customer1 as
        // reporter, which is the on-behalf path.
        String issueKey = createRequest(samsung, Option.some(customer1.get().getUsername()));
        validateOrganizationsInRequest(issueKey, Lists.newArrayList(samsung));
    }

    @Test(expected = RuntimeException.class)
    public void agentCannotCreateRequestSharedWithOrganizationOnBehalfOfCustomerIfNotAssociatedWithProject() {
        createRequest(apple, Option.some(customer1.get().getUsername()));
    }

    @Test
    public void requestCreatedViaEmailIsSharedToCustomerDefaultOrganization() {
        setupEmail();

        // customer1 belongs to only one organization linked to this project, so the email request
        // is expected to be shared with that organization alone.
        Either<ClientResponse, IssueViaEmailResponse> issue = incomingEmailClient.createIssueViaEmail(getEmailIssueRequestParams(customer1));
        validateOrganizationsInRequest(issue.right().get().getIssueKey(), Lists.newArrayList(samsung));
    }

    @Test
    public void requestCreatedViaEmailIsPrivateIfCustomerBelongsToManyOrganizations() {
        setupEmail();

        // customer2 belongs to both project-linked organizations, so the expected organization
        // list is empty, meaning the request stays private.
        Either<ClientResponse, IssueViaEmailResponse> issue = incomingEmailClient.createIssueViaEmail(getEmailIssueRequestParams(customer2));
        validateOrganizationsInRequest(issue.right().get().getIssueKey(), Collections.emptyList());
    }

    @After
    public void cleanUp() {
        // Cleanup runs only for tests that set up email; clearing the field afterwards stops a
        // later call from removing the same server twice.
        if (mailServerId != null) {
            incomingEmailClient.cleanUp(mailServerId);
        }

        mailServerId = null;
    }

    private void setupEmail() {
        // Math.toIntExact throws ArithmeticException if the request type id does not fit in an
        // int, rather than silently truncating it.
        int itHelpRequestType = Math.toIntExact(getRequestTypeByName(project, IT_HELP).getId());
        // The setup call must succeed and return a setting id, which is then used to look up the
        // mail server; getEmailIssueRequestParams reads mailServerId, so this must run before any
        // email issue is created.
        long settingId = (long) incomingEmailClient.setUp(project.get().getProjectId(), itHelpRequestType).right().get();
        mailServerId = incomingEmailClient.getMailServerId(settingId).right().get();
    }

    /**
     * The request is submitted as customer1, or as the admin agent when a reporter is given. The
     * reporter field is added only when a reporter is given, and the organization is sent as its
     * id in string form.
     */
    private String createRequest(CustomerOrganizationFixture organizationFixture, Option<String> reporter) {
        Map<String, String> fields = new HashMap<>();
        fields.put(ORGANIZATION_FIELD_ID, String.valueOf(organizationFixture.get().getOrgId()));
        fields.put("summary", "request");
        fields.put("description", "description");
        if (reporter.isDefined()) {
            fields.put("reporter", reporter.get());
        }

        return portalRequestClient.createRequestJava(
                reporter.isDefined() ? admin.get().getUsername() : customer1.get().getUsername(),
                project.get().getPortalId(),
                Math.toIntExact(getRequestTypeByName(project, IT_HELP).getId()),
                fields);
    }

    /**
     * Only an exact name match counts; the first match wins, and a project without such a request
     * type makes the lookup throw a RuntimeException.
     */
    private RequestTypeResponse getRequestTypeByName(SDProjectFixture project, String name) {
        return project.get().getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    private void validateOrganizationsInRequest(String issueKey, List<CustomerOrganizationFixture> expectedOrganizations) {
        // Links are stripped from the issue's organizations so that comparing them with responses
        // built from the fixtures depends only on id and name.
        final List<CustomerOrganizationRestResponse> actualOrganizations = issueClient
                .get(issueKey)
                .fields.get(ORGANIZATION_FIELD_ID, CustomerOrganizationRestResponse.TYPE_REFERENCE_FOR_LIST()).stream()
                .map(CustomerOrganizationRestResponse::withoutLink)
                .collect(Collectors.toList());

        List<CustomerOrganizationRestResponse> expectedOrganizationsNames = expectedOrganizations.stream()
                .map(o -> o.get())
                .map(o -> new CustomerOrganizationRestResponse(o.getOrgId(), o.getName()))
                .collect(Collectors.toList());

        // Checks that every expected organization is on the issue and that the issue has no
        // extra organizations.
        Assert.assertEquals(expectedOrganizationsNames.size(), actualOrganizations.size());
        // For the customer with two memberships, the expected list is empty, so the size check
        // requires the issue to have no organizations and everyItem holds trivially; with one
        // expected organization, the sizes must both be 1 and that organization must appear on the
        // issue.
        Assert.assertThat(expectedOrganizationsNames, CoreMatchers.everyItem(IsIn.isIn(actualOrganizations)));
    }

    /**
     * The customer's email is the sender, the service desk address is the only recipient, and the
     * current mailServerId is passed in, so this must be called after setupEmail.
     */
    private IncomingEmailIssueRequest getEmailIssueRequestParams(UserFixture user) {
        return new IncomingEmailIssueRequest(
                project.get().getProjectId(),
                user.get().getEmail(),
                Collections.emptyList(),
                Collections.emptyList(),
                Lists.newArrayList(SERVICEDESK_EMAIL),
                "Subject",
                "body",
                "body",
                null,
                mailServerId);
    }
}
