/*
 * Exercises the endpoint that records canned-response usages and checks how recorded counts shape
 * search results. Static fixtures build two projects, five canned responses in project1 and users
 * with differing roles. Before the tests run, one response is deleted through the templates
 * client. Tests record usages as a given user and then search, or read the raw usage rows through
 * the backdoor, or expect a given error status and reason key. After each test, tearDown clears
 * the usage data so counts from one test never carry into the next.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseCleanupResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseUsageResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponsesTemplateResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.model.CannedResponseUsageResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.List;

import org.hamcrest.Matcher;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.samePropertyValuesAs;
import static org.hamcrest.core.AllOf.allOf;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CannedResponseUsageResourceTest extends BaseServiceDeskIntegrationTest {
    // Applies the feature-flag rule once around the whole class, with a set holding only the
    // CANNED_RESPONSES flag.
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    @Fixture
    private static final UserFixture globalAdmin = UserFixture.createUser().build();
    @Fixture
    private static final UserFixture project1Admin = UserFixture.createUser().build();
    @Fixture
    private static final UserFixture project1Agent = UserFixture.createUser().build();
    @Fixture
    private static final UserFixture project1Customer = UserFixture.createUser().build();

    // Holds one user for each role tested: globalAdmin is the only one given JIRA_ADMIN, which
    // tearDown needs. project1Customer has only CUSTOMER, so it is the caller in the redirect
    // test.
    @Fixture
    private static final SDProjectFixture project1 = SDProjectFixture.createProject(project1Admin)
            .withUser(globalAdmin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project1Admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project1Agent, UserRole.AGENT)
            .withUser(project1Customer, UserRole.CUSTOMER)
            .build();

    @Fixture
    private static final UserFixture project2Admin = UserFixture.createUser().build();

    // A second project where project1Agent and project1Customer are not members. project2Admin
    // uses it to try tracking a project1 response from outside that project.
    @Fixture
    private static final SDProjectFixture project2 = SDProjectFixture.createProject(project2Admin)
            .withUser(globalAdmin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(project2Admin, UserRole.ADMIN, UserRole.AGENT)
            .build();
    private static String project1Key;
    private static String project2Key;

    // Tracked by the role and database tests. Its title and text lack "title and" and "complex",
    // so it never shows up in the query searches.
    @Fixture
    private static CannedResponseFixture cannedResponse1 =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Admin)
                    .withTitle("simple")
                    .withText("simple canned response")
                    .enabled()
                    .build();

    // Paired with cannedResponse4 in the ordering tests; both titles contain "title and" and
    // "complex".
    @Fixture
    private static CannedResponseFixture cannedResponse3 =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Admin)
                    .withTitle("complex title and body")
                    .withText("body and a title for a canned response could be more complex")
                    .enabled()
                    .build();

    @Fixture
    private static CannedResponseFixture cannedResponse4 =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Admin)
                    .withTitle("*complex* title and _body_")
                    .withText("_body_ and a _title_ for a *canned response* can contain markup")
                    .enabled()
                    .build();

    // Built disabled, so tracking it is expected to fail with a server error and a disabled reason
    // key.
    @Fixture
    private static CannedResponseFixture cannedResponse5 =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Admin)
                    .withTitle("disabled canned response")
                    .withText("this canned response should be disabled")
                    .disabled()
                    .build();

    // Built enabled, but setUpClass deletes it before any test runs, so tracking it is expected to
    // return 404.
    @Fixture
    private static CannedResponseFixture cannedResponse6 =
            CannedResponseFixture.createCannedResponse(project1)
                    .withCreator(project1Admin)
                    .withTitle("soft deleted canned response")
                    .withText("this canned response should be soft deleted")
                    .enabled()
                    .build();

    private static CannedResponseSearchResourceClient searchResourceClient;
    private static CannedResponseUsageResourceClient usageResourceClient;
    private static CannedResponsesTemplateResourceClient templatesResourceClient;
    private static CannedResponseCleanupResourceClient cleanupResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        project1Key = project1.get().getProjectKey();
        project2Key = project2.get().getProjectKey();

        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
        usageResourceClient = new CannedResponseUsageResourceClient(environmentData());
        templatesResourceClient = new CannedResponsesTemplateResourceClient(environmentData());
        cleanupResourceClient = new CannedResponseCleanupResourceClient(environmentData());

        // Setup for some data for the soft delete tests
        templatesResourceClient.asUser(project1Admin.get());
        // Runs as project1Admin, who is an admin of project1. Without this deletion, the
        // soft-delete test would track an existing response and get no 404.
        templatesResourceClient.deleteTemplate(project1Key, cannedResponse6.get().getId(), false);
    }

    // Clears usages after every test. Without this, counts would pile up:
    // trackUsage__tracking_canned_response_should_create_database_entries expects exactly 3 rows,
    // yet other tests also track cannedResponse1.
    @After
    public void tearDown() throws Exception {
        // Cleanup runs as globalAdmin, the only fixture user given JIRA_ADMIN.
        cleanupResourceClient.asUser(globalAdmin.get());
        cleanupResourceClient.deleteUsageDataOnly(0);
    }

    // Unwraps the fixture to the created response, so its stored fields become the expected
    // values.
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseFixture response, Option<Long> totalCount) {
        return createCannedResponseMatcher(response.get(), totalCount);
    }

    // Matches each listed bean property of a search hit against the reference response. The usage
    // count comes from totalCount when given: some(10L) expects 10. With none(), getOr calls
    // response::getTotalUsageCount and falls back to the reference's own count.
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseRestResponse response, Option<Long> totalCount) {
        return allOf(
                hasProperty("id", is(response.getId())),
                hasProperty("title", is(response.getTitle())),
                hasProperty("enabled", is(response.isEnabled())),
                hasProperty("content", samePropertyValuesAs(response.getContent())),
                hasProperty("lastUpdatedDate", is(response.getLastUpdatedDate())),
                hasProperty("lastUpdatedUser", is(response.getLastUpdatedUser())),
                hasProperty("totalUsageCount", is(totalCount.getOr(response::getTotalUsageCount)))
        );
    }

    @Test
    public void trackUsage__should_not_track_usages_of_disabled_canned_responses() throws Exception {
        usageResourceClient.asUser(project1Admin.get());

        // A disabled response yields status 500 with a single error whose reason key is
        // sd.cannedresponses.use.disabled.
        ErrorCollectionResponse response = usageResourceClient.trackExpectingError(project1Key, cannedResponse5.get().getId(), 500);

        assertThat("Response is an error", response.getErrors().size(), is(1));
        assertThat("Error states it is not possible to track disabled canned response", response.getReasonKey(), is("sd.cannedresponses.use.disabled"));
    }

    @Test
    public void trackUsage__should_not_track_usages_of_soft_deleted_canned_responses() throws Exception {
        usageResourceClient.asUser(project1Admin.get());

        // The response deleted in setUpClass is reported as not found (404), not as disabled.
        ErrorCollectionResponse response = usageResourceClient.trackExpectingError(project1Key, cannedResponse6.get().getId(), 404);

        assertThat("Response is an error", response.getErrors().size(), is(1));
        assertThat("Error states it is not possible to track disabled canned response", response.getReasonKey(), is("sd.cannedresponses.not.found"));
    }

    @Test
    public void trackUsage__should_not_track_usages_for_different_project() throws Exception {
        usageResourceClient.asUser(project2Admin.get());

        // project2Admin sends project2's key with a project1 response ID. This is refused with 403
        // and the not.agent reason key, since that user is not an agent in project1.
        ErrorCollectionResponse response = usageResourceClient.trackExpectingError(project2Key, cannedResponse1.get().getId(), 403);

        assertThat("Response is an error", response.getErrors().size(), is(1));
        assertThat("Error states it is not possible to track canned response in non-owned project", response.getReasonKey(), is("sd.cannedresponses.not.agent"));
    }

    @Test
    public void trackUsage__admin_can_track_usage() throws Exception {
        usageResourceClient.asUser(project1Admin.get());
        // A Right value means the call succeeded; a Left carries the raw ClientResponse for a
        // failure.
        Either<ClientResponse, Unit> response = usageResourceClient.track(project1Key, cannedResponse1.get().getId());

        assertThat("Result is success", response.isRight(), is(true));
    }

    @Test
    public void trackUsage__agent_can_track_usage() throws Exception {
        usageResourceClient.asUser(project1Agent.get());
        Either<ClientResponse, Unit> response = usageResourceClient.track(project1Key, cannedResponse1.get().getId());

        assertThat("Result is success", response.isRight(), is(true));
    }

    @Test
    public void trackUsage__customer_can_not_track_usage() throws Exception {
        usageResourceClient.asUser(project1Customer.get());
        // Uses the variant that returns the raw ClientResponse, because the customer gets a
        // redirect rather than an error collection.
        ClientResponse response = usageResourceClient.trackExpectingErrorClientResponse(project1Key, cannedResponse1.get().getId());

        assertThat("Customer should receive a redirect response of 302", response.getStatus(), is(302));
        // getOrDefault with an empty list turns a missing location header into none(). The isSome
        // check then fails with a matcher message instead of a NullPointerException.
        Option<String> location = Iterables.first(response.getHeaders().getOrDefault("location", emptyList()));
        assertThat("Customer should be redirected to the customer portal", location, isSome((endsWith("/servicedesk/customer/portals"))));
    }

    @Test
    public void trackUsage__search_should_order_results_by_usages_with_query() throws Exception {
        usageResourceClient.asUser(project1Admin.get());

        // Records 10 usages for cannedResponse4 against 1 for cannedResponse3, so the usage order
        // is clear.
        for (int i = 0; i < 10; i++) {
            usageResourceClient.track(project1Key, cannedResponse4.get().getId());
        }

        usageResourceClient.track(project1Key, cannedResponse3.get().getId());

        searchResourceClient.asUser(project1Admin.get());
        // The text "title and" in the third optional slot matches only cannedResponse3 and
        // cannedResponse4 among the fixtures. The order expected below therefore comes from usage
        // counts alone.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key, none(),
                        none(), some("title and"), none(), some(10), some(false),
                        none(), none(), none()
                );

        // contains needs exactly these two hits in this order: cannedResponse4 with 10 usages,
        // then cannedResponse3 with 1.
        assertThat("Results are ordered by usages",
                response.getCannedResponses(),
                contains(
                        createCannedResponseMatcher(cannedResponse4, some(10L)),
                        createCannedResponseMatcher(cannedResponse3, some(1L))
                )
        );

        // Two hits in total, so cannedResponse1, cannedResponse5 and cannedResponse6 are not
        // counted.
        assertThat("Has 2 total hits", response.getTotalHits(), is(2L));
    }

    @Test
    public void trackUsage__search_should_order_results_by_usages_with_query_best_match_overrides_usage() throws Exception {
        usageResourceClient.asUser(project1Admin.get());

        // cannedResponse4 gets 3 usages against 1 for cannedResponse3, so usage alone would put
        // cannedResponse4 first.
        for (int i = 0; i < 3; i++) {
            usageResourceClient.track(project1Key, cannedResponse4.get().getId());
        }

        usageResourceClient.track(project1Key, cannedResponse3.get().getId());

        searchResourceClient.asUser(project1Agent.get());
        // Searches as the agent for "complex", which appears in both titles. The assertion below
        // expects cannedResponse3 first despite its single usage, so match score is ranked above
        // usage count.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key, some(2),
                        none(), some("complex"), none(), some(10), some(false),
                        none(), none(), none()
                );

        assertThat("Results are ordered by score before usages",
                response.getCannedResponses(),
                contains(
                        createCannedResponseMatcher(cannedResponse3, some(1L)),
                        createCannedResponseMatcher(cannedResponse4, some(3L))
                )
        );
    }


    @Test
    public void trackUsage__search_should_order_results_by_usages_without_query() throws Exception {
        usageResourceClient.asUser(project1Admin.get());

        for (int i = 0; i < 3; i++) {
            usageResourceClient.track(project1Key, cannedResponse4.get().getId());
        }

        usageResourceClient.track(project1Key, cannedResponse3.get().getId());

        searchResourceClient.asUser(project1Agent.get());
        // Same usage counts as the previous test (3 and 1), but no text query, so only usage can
        // decide the order.
        CannedResponseSearchRestResponse response =
                searchResourceClient.search(project1Key, some(2),
                        none(), none(), none(), some(10), some(false),
                        none(), none(), none()
                );

        // Expects cannedResponse4 (3 usages) ahead of cannedResponse3 (1 usage). Only two hits are
        // listed, so contains fails if any other response appears.
        assertThat("Results are ordered by usages as no query",
                response.getCannedResponses(),
                contains(
                        createCannedResponseMatcher(cannedResponse4, some(3L)),
                        createCannedResponseMatcher(cannedResponse3, some(1L))
                )
        );
    }

    @Test
    public void trackUsage__tracking_canned_response_should_create_database_entries() throws Exception {
        // The backdoor client needs its own user, separate from the REST client that records the
        // usages.
        backdoor.cannedResponseUsagesClient().asUser(project1Admin.get());
        usageResourceClient.asUser(project1Admin.get());

        // Three tracking calls are expected to leave three separate rows, not a single counter.
        for (int i = 0; i < 3; i++) {
            usageResourceClient.track(project1Key, cannedResponse1.get().getId());
        }

        // Reads the stored usage rows for cannedResponse1 directly through the backdoor rather
        // than through search.
        Either<ClientResponse, List<CannedResponseUsageResponse.CannedResponseUsage>> response = backdoor.cannedResponseUsagesClient().getUsages(cannedResponse1.get().getId());
        assertThat("Usages are present", response.isRight(), is(true));

        // Exactly 3 only holds because tearDown cleared the usages of cannedResponse1 recorded by
        // the admin and agent tracking tests.
        assertThat("Database entries equal to the usages tracked", response.right().get().size(), is(3));
    }
}
