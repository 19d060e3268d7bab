/*
 * Integration tests for the customer list REST endpoint of a service desk project: the page
 * request on the project key and its "/search" sub-path. Declared users, projects and
 * organizations give testProject three direct customers and two associated organizations, and
 * otherProject one customer; a third organization has no project. Each test sends a GET as some
 * user through the two request helpers. It then checks which display names appear: the project's
 * own customers and associated organizations, but never agents, members of other projects or the
 * unassociated organization. Shared perform_ bodies run once with the flags set by the rules and
 * once after a flag is switched off for the site, so both paths must give the same result.
 */
package it.com.tormevex.servicedesk.rest.organization;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Sets;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.ValidatableResponse;

import java.util.ArrayList;
import java.util.List;

import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.RestAssuredClient;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.nullValue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerListPageResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Base path for both helpers: the page request appends the project key, and the search request
     * appends the key plus "/search".
     */
    private static final String CUSTOMER_LIST_REST_PATH = "rest/servicedesk/1/pages/people/customers/pagination/";

    /**
     * Turns the organization group participants flag on once for the whole class, around every
     * test in it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())
            )
    );

    /**
     * Turns lazy search and search by permissions on around each test. Tests that need one of them
     * off disable it for the site inside the test body, after this rule has run.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(
            new FeatureFlagRule(backdoor.getTestkit(),
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH(),
                            SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS()
                    )
            )
    );

    /**
     * Backdoor client used only by toggleOpenServiceDesk, which sets its acting user before every
     * call.
     */
    private SignupBackdoorClient signupBackdoorClient = backdoor.signupBackdoorClient();

    //users
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    /**
     * Agent on otherProject only, so testProject must answer 404 to this user.
     */
    @Fixture
    private UserFixture otherProjectAgent = UserFixture.createUser().build();

    /**
     * Fixed usernames let the search tests send the username as the query and then expect it back
     * as a display name.
     */
    @Fixture
    private UserFixture ryan = UserFixture.createUser().username("ryan").build();

    @Fixture
    private UserFixture vincent = UserFixture.createUser().username("vincent").build();

    @Fixture
    private UserFixture nhi = UserFixture.createUser().username("nhi").build();

    @Fixture
    private UserFixture robin = UserFixture.createUser().username("robin").build();

    /**
     * Customer whose username "apple" also starts appleOrg's name, so the "apple" search must
     * return both a user and an organization.
     */
    @Fixture
    private UserFixture apple = UserFixture.createUser().username("apple").build();

    @Fixture
    private UserFixture greg = UserFixture.createUser().username("greg").build();

    //projects
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(agent, UserRole.AGENT)
            .withUser(ryan, UserRole.CUSTOMER)
            .withUser(vincent, UserRole.CUSTOMER)
            .withUser(apple, UserRole.CUSTOMER) //same name e.g apple
            .build();

    /**
     * Holds greg as its only customer, so greg must never show up in testProject's results, even
     * when searched by name.
     */
    @Fixture
    private SDProjectFixture otherProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(otherProjectAgent, UserRole.AGENT)
            .withUser(greg, UserRole.CUSTOMER)
            .build();

    //organization
    @Fixture
    private CustomerOrganizationFixture samsungOrg = CustomerOrganizationFixture.newOrganization()
            .name("SAMSUNG " + RandomStringUtils.randomAlphabetic(10))
            .project(testProject)
            .user(robin)
            .build();

    /**
     * Nhi belongs to testProject only through this organization. Nhi is therefore left out of the
     * unfiltered list but must be found by an explicit "nhi" search. The random ten-letter suffix
     * gives each organization name a value that differs from run to run.
     */
    @Fixture
    private CustomerOrganizationFixture appleOrg = CustomerOrganizationFixture.newOrganization()
            .name("APPLE " + RandomStringUtils.randomAlphabetic(10))
            .project(testProject)
            .user(nhi)
            .build();

    //non associated orgs
    @Fixture
    private CustomerOrganizationFixture nonAssociatedOrg = CustomerOrganizationFixture.newOrganization()
            .name("NonAssociated " + RandomStringUtils.randomAlphabetic(10))
            .user(admin)
            .build();

    /**
     * Runs before every test, so each one starts with open access disabled on testProject whatever
     * an earlier test left behind.
     */
    @Before
    public void setup() {
        toggleOpenServiceDesk(false);
    }

    @Test
    public void shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_disabled() {
        perform_shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_disabled();
    }

    @Test
    public void shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_disabled_and_permission_search_disabled() {
        // The site-wide disable overrides the per-test rule, so the shared body below runs on the
        // non-permission search path and must pass unchanged.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS());
        perform_shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_disabled();
    }

    /**
     * Lazy search is turned off first, because with it on the page response carries no
     * customerResults, as the lazy test below shows. Expected names: ryan, vincent, apple,
     * samsungOrg and appleOrg. Excluded names: admin and agent (not customers), nhi and robin
     * (organization members only), greg (other project) and nonAssociatedOrg (no project).
     */
    private void perform_shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_disabled() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH());

        givenGetCustomerListEndPoint(agent, testProject)
                .statusCode(200)
                .body("customerResults.results.displayName", hasItems(
                        ryan.get().getUsername(),
                        vincent.get().getUsername(),
                        apple.get().getUsername(),
                        samsungOrg.get().getName(),
                        appleOrg.get().getName()
                ))
                .body("customerResults.results.displayName", hasNoneOf(
                        admin.get().getUsername(),
                        agent.get().getUsername(),
                        nhi.get().getUsername(),
                        robin.get().getUsername(),
                        greg.get().getUsername(),
                        nonAssociatedOrg.get().getName()
                ));
    }

    /**
     * Lazy search is still on from the per-test rule here, so the page body must have no
     * customerResults value and customers come only from the search endpoint.
     */
    @Test
    public void shouldReturnAllCustomerAndAssociatedOrgs_when_getCustomerList_and_lazy_feature_enabled() {
        // we won't load customers when the feature is enabled, the search endpoint has to be hit
        givenGetCustomerListEndPoint(agent, testProject)
                .statusCode(200)
                .body("customerResults", nullValue());
    }

    @Test
    public void shouldReturnAllCustomerAndAssociatedOrgs_when_search_empty_query() {
        perform_shouldReturnAllCustomerAndAssociatedOrgs_when_search_empty_query();
    }

    @Test
    public void shouldReturnAllCustomerAndAssociatedOrgs_when_search_empty_query_and_permission_search_disabled() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS());
        perform_shouldReturnAllCustomerAndAssociatedOrgs_when_search_empty_query();
    }

    /**
     * An empty query is sent as query= and must give the same included and excluded names as the
     * non-lazy page listing.
     */
    private void perform_shouldReturnAllCustomerAndAssociatedOrgs_when_search_empty_query() {
        givenSearchCustomerListEndpoint(agent, testProject, "")
                .statusCode(200)
                .body("results.displayName", hasItems(
                        ryan.get().getUsername(),
                        vincent.get().getUsername(),
                        apple.get().getUsername(),
                        samsungOrg.get().getName(),
                        appleOrg.get().getName()
                ))
                .body("results.displayName", hasNoneOf(
                        admin.get().getUsername(),
                        agent.get().getUsername(),
                        nhi.get().getUsername(),
                        robin.get().getUsername(),
                        greg.get().getUsername(),
                        nonAssociatedOrg.get().getName()
                ));

    }

    @Test
    public void shouldReturnMatchingCustomersAndOrg_when_searchCustomerList() {
        perform_shouldReturnMatchingCustomersAndOrg_when_searchCustomerList();
    }

    @Test
    public void shouldReturnMatchingCustomersAndOrg_when_searchCustomerList_and_permission_search_disabled() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS());
        perform_shouldReturnMatchingCustomersAndOrg_when_searchCustomerList();
    }

    /**
     * Each query is checked on its own; only the greg case asserts absence, using not(hasItems),
     * which passes when greg is missing from the list.
     */
    private void perform_shouldReturnMatchingCustomersAndOrg_when_searchCustomerList() {
        //username
        givenSearchCustomerListEndpoint(agent, testProject, "ryan")
                .statusCode(200)
                .body("results.displayName", hasItems(ryan.get().getUsername()));

        //member of an associated org
        givenSearchCustomerListEndpoint(agent, testProject, "nhi")
                .statusCode(200)
                .body("results.displayName", hasItems(nhi.get().getUsername()));

        //user is not associated
        givenSearchCustomerListEndpoint(agent, testProject, "greg")
                .statusCode(200)
                .body("results.displayName", not(hasItems(greg.get().getUsername())));

        //org name
        givenSearchCustomerListEndpoint(agent, testProject, "samsung")
                .statusCode(200)
                .body("results.displayName", hasItems(samsungOrg.get().getName()));

        //combined user and org results
        givenSearchCustomerListEndpoint(agent, testProject, "apple")
                .statusCode(200)
                .body("results.displayName", hasItems(appleOrg.get().getName(), apple.get().getUsername()));
    }

    /**
     * Both endpoints must answer 404, not an empty list, to an agent of another project, even for
     * a query naming that agent's own customer.
     */
    @Test
    public void shouldReturnNotFound_when_notUserDoesNotHavePermissionOnProject() {
        givenGetCustomerListEndPoint(otherProjectAgent, testProject)
                .statusCode(404);

        givenSearchCustomerListEndpoint(otherProjectAgent, testProject, "greg")
                .statusCode(404);
    }

    /**
     * Builds and sends the page request as the given user. The response is logged only if a later
     * assertion fails, and the caller chains statusCode and body checks onto the returned object.
     */
    private ValidatableResponse givenGetCustomerListEndPoint(final UserFixture user, final SDProjectFixture project) {
        return RestAssuredClient.given(user.get(), baseUrl())
                .contentType("application/json")
                .accept(ContentType.JSON)
                .when()
                .get(CUSTOMER_LIST_REST_PATH + project.get().getProjectKey())
                .then()
                .log()
                .ifValidationFails();
    }

    /**
     * Same request as the page helper plus the query parameter on the "/search" path; an empty
     * string is still sent as a parameter.
     */
    private ValidatableResponse givenSearchCustomerListEndpoint(final UserFixture user,
                                                                final SDProjectFixture project,
                                                                final String query) {
        return RestAssuredClient.given(user.get(), baseUrl())
                .contentType("application/json")
                .accept(ContentType.JSON)
                .queryParam("query", query)
                .when()
                .get(CUSTOMER_LIST_REST_PATH + project.get().getProjectKey() + "/search")
                .then()
                .log()
                .ifValidationFails();

    }

    /**
     * Builds one equalTo per value, joins them with anyOf and negates hasItem. The matcher
     * therefore passes only when no element equals any value. Example: ["ryan","vincent"] passes
     * hasNoneOf("greg","nhi") but fails hasNoneOf("vincent"). With no values, anyOf matches
     * nothing, so every list passes.
     */
    private static Matcher<Iterable<? super String>> hasNoneOf(final String... values) {
        final List<Matcher<? super String>> matchers = new ArrayList<Matcher<? super String>>();
        for (final String value : values) {
            matchers.add(equalTo(value));
        }
        return not(hasItem(anyOf(matchers)));
    }

    /**
     * Acts as admin on testProject only; the shown tests call it just with false, from setup.
     */
    private void toggleOpenServiceDesk(final boolean isOpen) {
        final long projectId = testProject.get().getProjectId();

        signupBackdoorClient.asUser(admin.get());
        if (isOpen) {
            signupBackdoorClient.enableOpenAccess(projectId);
        } else {
            signupBackdoorClient.disableOpenAccess(projectId);
        }
    }
}
