/*
 * Checks that a customer who could see a request only because it was shared with their
 * organization can no longer find it in the request search once that organization is unlinked from
 * the project. The test creates the request as the reporter, shares it with the organization
 * through the share-participants client, unlinks the organization as the admin, then searches as
 * the customer. The customer and reporter are members of the organization but not users of the
 * project, and the admin does those two steps as project admin and agent.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.google.common.collect.Lists;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.jayway.restassured.response.ValidatableResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationProjectResourceClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.organization.request.ShareParticipantsRequest;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.jayway.restassured.http.ContentType.JSON;
import static it.com.tormevex.servicedesk.util.RestAssuredClient.given;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertTrue;

/**
 * Tagged as able to affect other tests, since it changes which projects the organization is linked
 * to.
 */
@Category (CanAffectOtherTests.class)
@RunWith (ServiceDeskStatelessTestRunner.class)
public class MyRequestsSharedWithPermissionTest extends BaseServiceDeskIntegrationTest
{
    private final static String REST_PATH = "/rest/servicedeskapi/request";

    private final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();
    private final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient = backdoor.customerOrganizationProjectResourceClient();

    @ClassRule
    public static TestRule testRule = RuleChain
            .outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    // Only an organization member, so the organization share is what could give access to the
    // request.
    @Fixture
    private UserFixture customer = UserFixture.createUser().build();
    @Fixture
    private UserFixture reporter = UserFixture.createUser().build();
    // Also placed in the Jira administrators group.
    @Fixture
    private UserFixture admin = UserFixture.createUser().groups("jira-administrators").build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, ADMIN, AGENT)
            .build();

    @Fixture
    private CustomerOrganizationFixture organization = CustomerOrganizationFixture.newOrganization()
            .name("banana")
            .project(project)
            .user(customer)
            .user(reporter)
            .build();


    @Before
    public void setUp() {
        backdoor.organizationSetupClient();
    }

    @Test
    public void shouldNotBePossibleToViewIssuesForAnOrgNotInTheProjectAnymore() {
        // The reporter, as an organization member, creates the request and shares it.
        final String issueKey = createRequest(reporter).getIssueKey();

        // share request with org
        assertTrue(shareRequest(reporter, issueKey, organization).isRight());

        // remove the org from a project
        assertTrue(dissasociateFromProject(organization).isRight());


        // Searching with ALL_REQUESTS includes requests shared with the user, so the issue key is
        // missing only because of lost access.
        givenSearch(customer)
                .statusCode(200)
                .body("values.issueKey", not(hasItem(issueKey)));
    }

    // Runs as the admin, who administers the project.
    private Either<ClientResponse, Unit> dissasociateFromProject(CustomerOrganizationFixture organization) {
        return customerOrganizationProjectResourceClient.asUser(admin.get()).dissasociateFromProject(project.get().getProjectId(), organization.get().getOrgId());
    }

    // Logs the shared customer request client in as the given user before creating, so the request
    // is reported by that user.
    private CustomerRequestDTO createRequest(UserFixture userFixture) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(userFixture.get().getUsername(), userFixture.get().getPassword());
        return customerRequestClient.createRequest(
                project.get().getServiceDeskId().intValue(),
                Math.toIntExact(getRequestTypeByName(project.get(), "Get IT help").getId()),
                "I need some help",
                Option.some("Wifi is broken"),
                new HashMap<>());
    }

    // Returns the first request type whose name matches exactly, and throws a RuntimeException
    // naming the type if none does.
    private RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        return project.getRequestTypeResponses()
                .stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    // Shares the issue with the one organization, acting as the given user.
    private Either<ClientResponse, Map> shareRequest(UserFixture user, String issueKey, CustomerOrganizationFixture organization) {
        final ShareParticipantsRequest shareRequest = new ShareParticipantsRequest();
        shareRequest.setOrganisationIds(Lists.newArrayList(organization.get().getOrgId()));
        return shareParticipantsClient.asUser(user.get()).share(issueKey, shareRequest);
    }

    // Returns the response before any status or body checks so the caller can chain them; the
    // request and response are logged only if one of those checks fails.
    private ValidatableResponse givenSearch(UserFixture user) {
        return given(user.get(), baseUrl())
                .contentType("application/json")
                .accept(JSON)
                .queryParam("requestOwnership", "ALL_REQUESTS")
                .when()
                .get(REST_PATH)
                .then()
                .log()
                .ifValidationFails();
    }
}
