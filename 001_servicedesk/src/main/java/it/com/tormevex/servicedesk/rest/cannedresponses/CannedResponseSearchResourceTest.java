/*
 * Integration tests for a canned-response search REST endpoint, run against two service desk
 * projects with users in different roles and a set of canned responses whose titles and texts are
 * chosen to hit or miss particular queries. The class setup resolves the project keys and creates
 * three shared REST clients before any test runs. Before each test, matchers are built from the
 * current state of the canned-response fixtures. Each test picks a caller with asUser, calls
 * search with positional Option arguments, and checks the returned list, the total hit count, or
 * the error body. After each test, usage data is cleared so tracked usages do not leak between
 * tests.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseCleanupResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseUsageResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.Matcher;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static io.atlassian.fugue.Iterables.first;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static java.util.Collections.emptyList;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.samePropertyValuesAs;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.hamcrest.core.AllOf.allOf;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CannedResponseSearchResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Class-level rule built from the testkit and a one-element set holding the canned-responses
     * feature flag; it wraps every test in the class.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(
            SDIntegrationTestFeatureFlags.CANNED_RESPONSES()
    ));

    /**
     * Added to both projects as JIRA admin, project admin and agent. It also runs the usage
     * cleanup in tearDown.
     */
    @Fixture
    private final static UserFixture globalAdmin = UserFixture.createUser().build();

    @Fixture
    private final static UserFixture project1Admin = UserFixture.createUser().build();
    @Fixture
    private final static UserFixture project1Agent = UserFixture.createUser().build();
    @Fixture
    private final static UserFixture project1Customer = UserFixture.createUser().build();
    /**
     * Project 1 has one user per role: admin (also agent), agent and customer. None of project 2's
     * users are members, and project 1's users are not members of project 2, except the shared
     * global admin. The 404 test relies on this.
     */
    @Fixture
    private final static SDProjectFixture project1 = SDProjectFixture
            .createProject(project1Admin)
            .withUser(globalAdmin, JIRA_ADMIN, ADMIN, AGENT)
            .withUser(project1Admin, ADMIN, AGENT)
            .withUser(project1Agent, AGENT)
            .withUser(project1Customer, CUSTOMER)
            .build();

    @Fixture
    private final static UserFixture project2Admin = UserFixture.createUser().build();
    @Fixture
    private final static UserFixture project2Agent = UserFixture.createUser().build();
    @Fixture
    private final static UserFixture project2Customer = UserFixture.createUser().build();
    @Fixture
    private final static SDProjectFixture project2 = SDProjectFixture
            .createProject(project2Admin)
            .withUser(globalAdmin, JIRA_ADMIN, ADMIN, AGENT)
            .withUser(project2Admin, ADMIN, AGENT)
            .withUser(project2Agent, AGENT)
            .withUser(project2Customer, CUSTOMER)
            .build();

    /**
     * Static because setUpClass fills them once from the built project fixtures. Every test then
     * passes them as the first search argument.
     */
    private static String project1Key;
    private static String project2Key;

    /**
     * Rebuilt in setUp for each test from fixture state captured at that moment, including the
     * usage count at creation. A test that tracks usages therefore builds its own matcher with an
     * explicit count instead of reusing one of these.
     */
    private Matcher<CannedResponseRestResponse> cannedResponse1matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse2matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse3matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse4matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse5matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse6matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse7matcher;
    private Matcher<CannedResponseRestResponse> cannedResponse8matcher;

    /**
     * Instance fields, so JUnit evaluates these builders for each new test instance. All but
     * number 6 belong to project 1 and are created by project 1's admin.
     */
    @Fixture
    private CannedResponseFixture cannedResponse1 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("simple")
            .withText("simple canned response")
            .enabled()
            .build();

    @Fixture
    private CannedResponseFixture cannedResponse2 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("more")
            .withText("here is much more longer than simple canned response")
            .enabled()
            .build();

    /**
     * Responses 3 and 4 are the only ones whose title or text contains the word complex. The
     * single-word search test expects exactly these two.
     */
    @Fixture
    private CannedResponseFixture cannedResponse3 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("complex title and body")
            .withText("body and a title for a canned response could be more complex")
            .enabled()
            .build();

    /**
     * Same words as response 3, wrapped in markup characters. Used to check that a query
     * containing asterisks still finds it.
     */
    @Fixture
    private CannedResponseFixture cannedResponse4 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("*complex* title and _body_")
            .withText("_body_ and a _title_ for a *canned response* can contain markup")
            .enabled()
            .build();

    /**
     * The only disabled response. It shows up only when the fourth search argument is some(true).
     */
    @Fixture
    private CannedResponseFixture cannedResponse5 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("disabled response")
            .withText("this response should be simply disabled now")
            .disabled()
            .build();

    /**
     * Lives in project 2, so any search scoped to project 1 must never return it.
     */
    @Fixture
    private CannedResponseFixture cannedResponse6 = CannedResponseFixture
            .createCannedResponse(project2)
            .withCreator(project2Admin)
            .withTitle("project2 title")
            .withText("this response is the property of project2")
            .enabled()
            .build();

    /**
     * Title and text use non-Latin scripts wrapped in markup. The special-character test queries
     * the bare Cyrillic title word.
     */
    @Fixture
    private CannedResponseFixture cannedResponse7 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("*заголовок*")
            .withText("_タイトル_ *מודגש*")
            .enabled()
            .build();

    /**
     * Same text as response 1 but the title has mixed case, so a query for simple matches it along
     * with responses 1 and 2.
     */
    @Fixture
    private CannedResponseFixture cannedResponse8 = CannedResponseFixture
            .createCannedResponse(project1)
            .withCreator(project1Admin)
            .withTitle("SimplE")
            .withText("simple canned response")
            .enabled()
            .build();

    /**
     * Shared across all tests. Each test first sets its caller with asUser, because the current
     * user stays on the client between calls.
     */
    private static CannedResponseSearchResourceClient searchResourceClient;
    private static CannedResponseUsageResourceClient usageResourceClient;
    private static CannedResponseCleanupResourceClient cleanupResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // get() on a static project fixture is called here, before any instance exists, so the
        // project fixtures must already be built when this class method runs.
        project1Key = project1.get().getProjectKey();
        project2Key = project2.get().getProjectKey();
        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
        usageResourceClient = new CannedResponseUsageResourceClient(environmentData());
        cleanupResourceClient = new CannedResponseCleanupResourceClient(environmentData());
    }

    @Before
    public void setUp() throws Exception {
        // Each matcher takes its expected totalUsageCount from the fixture via the one-argument
        // overload. For a freshly built fixture that is the count reported at creation.
        cannedResponse1matcher = createCannedResponseMatcher(cannedResponse1);
        cannedResponse2matcher = createCannedResponseMatcher(cannedResponse2);
        cannedResponse3matcher = createCannedResponseMatcher(cannedResponse3);
        cannedResponse4matcher = createCannedResponseMatcher(cannedResponse4);
        cannedResponse5matcher = createCannedResponseMatcher(cannedResponse5);
        cannedResponse6matcher = createCannedResponseMatcher(cannedResponse6);
        cannedResponse7matcher = createCannedResponseMatcher(cannedResponse7);
        cannedResponse8matcher = createCannedResponseMatcher(cannedResponse8);
    }

    @After
    public void tearDown() throws Exception {
        // Switches the cleanup client to the global admin before the delete. Tests such as the
        // per-user one expect exact counts like 10 and 11, which only hold if no tracked usages
        // carry over from an earlier test.
        cleanupResourceClient.asUser(globalAdmin.get());
        cleanupResourceClient.deleteUsageDataOnly(0);
    }

    /**
     * Matches on the response's own usage count, with no override.
     */
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseRestResponse response) {
        return createCannedResponseMatcher(response, none());
    }

    /**
     * Unwraps the fixture and keeps its reported usage count.
     */
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseFixture response) {
        return createCannedResponseMatcher(response.get(), none());
    }

    /**
     * Unwraps the fixture but lets the caller override the expected usage count.
     */
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseFixture response, Option<Long> usageCount) {
        return createCannedResponseMatcher(response.get(), usageCount);
    }

    /**
     * Compares id, title, enabled flag, content (field by field through samePropertyValuesAs),
     * last-update date and user, and total usage count. For the count, getOr takes usageCount when
     * it is some, otherwise it calls the response's getter. For example, some(20L) expects 20
     * whatever count the fixture held when it was created.
     */
    private static Matcher<CannedResponseRestResponse> createCannedResponseMatcher(CannedResponseRestResponse response, Option<Long> usageCount) {
        return allOf(
                hasProperty("id", is(response.getId())),
                hasProperty("title", is(response.getTitle())),
                hasProperty("enabled", is(response.isEnabled())),
                hasProperty("content", samePropertyValuesAs(response.getContent())),
                hasProperty("lastUpdatedDate", is(response.getLastUpdatedDate())),
                hasProperty("lastUpdatedUser", is(response.getLastUpdatedUser())),
                hasProperty("totalUsageCount", is(usageCount.getOr(response::getTotalUsageCount)))
        );
    }

    /**
     * Expects exactly one error entry. It then checks that entry's message and the collection's
     * reason key.
     */
    private void assertErrorResponse(ErrorCollectionResponse errorCollectionResponse, String errorMessage, String reasonKey) {
        assertThat("There is 1 error", errorCollectionResponse.getErrors(), hasSize(1));
        assertThat("Error message matches", errorCollectionResponse.getErrors().get(0).getErrorMessage(), is(errorMessage));
        assertThat("Error reason matches", errorCollectionResponse.getReasonKey(), is(reasonKey));
    }

    @Test
    public void searchCannedResponses__customer_can_not_perform_search() throws Exception {
        // A project customer, not an agent, calls the search. The client variant used here returns
        // the raw ClientResponse so the status and headers can be checked.
        searchResourceClient.asUser(project1Customer.get());

        final ClientResponse clientResponse = searchResourceClient.searchExpectingErrorClientResponse(
                project1Key, some(5), some(0), some(""), some(true), none(), some(false), some(false), none(), none()
        );

        assertThat("Customer should receive a redirect response of 302", clientResponse.getStatus(), is(302));
        // When no location header is present, emptyList makes first() yield none. The isSome
        // assertion then fails with a matcher message rather than throwing.
        final Option<String> location = first(clientResponse.getHeaders().getOrDefault("location", emptyList()));
        assertThat("Customer should be redirected to the customer portal", location, isSome(endsWith("/servicedesk/customer/portals")));
    }

    @Test
    public void searchCannedResponses__limit_param_controls_the_amount_of_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // The first positional argument is the page size. With five enabled plus one disabled
        // response in project 1, a limit of 2 must return exactly 2.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(2), some(0), some(""), some(true), none(), some(false), some(false), none(), none()
        );

        assertThat("There are at most `limit` results", response.getCannedResponses().size(), is(2));
    }

    @Test
    public void searchCannedResponses__offset_param_controls_the_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // The first page leaves the offset unset and the second passes offset 2, both with limit
        // 2. The two pages must share no item.
        final CannedResponseSearchRestResponse response1 = searchResourceClient.search(
                project1Key, some(2), none(), none(), none(), none(), none(), none(), none(), none()
        );
        final CannedResponseSearchRestResponse response2 = searchResourceClient.search(
                project1Key, some(2), some(2), none(), none(), none(), none(), none(), none(), none()
        );

        // Matchers are built from the returned items themselves, so this checks identity of
        // results across pages rather than comparing against fixtures.
        response1.getCannedResponses().forEach(
                r -> assertThat("The results match `offset` param", response2.getCannedResponses(), not(hasItem(createCannedResponseMatcher(r))))
        );
    }

    @Test
    public void searchCannedResponses__negative_offset_should_not_be_allowed() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // The second positional argument is the offset. A value of -1 is expected to fail with
        // status 400 and the generic unexpected-error message and reason key, not a field-specific
        // error.
        final ErrorCollectionResponse response = searchResourceClient.searchExpectingError(
                project1Key, none(), some(-1), none(), none(), none(), none(), none(), none(), none(), 400
        );

        assertErrorResponse(
                response,
                "Something unexpected happened and we couldn't complete your request. You could try again or contact your administrator.",
                "sd.cannedresponses.unexpected.error"
        );
    }

    @Test
    public void searchCannedResponses__too_large_offset_provides_no_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // An offset far beyond the number of stored responses returns an empty list rather than an
        // error.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), some(1000000), none(), none(), none(), none(), none(), none(), none()
        );

        assertThat("Offset provided no results", response.getCannedResponses(), empty());
    }

    @Test
    public void searchCannedResponses__negative_limit_should_not_be_allowed() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // A limit of -1 gets the same generic 400 error as a negative offset.
        final ErrorCollectionResponse response = searchResourceClient.searchExpectingError(
                project1Key, some(-1), none(), none(), none(), none(), none(), none(), none(), none(), 400
        );

        assertErrorResponse(
                response,
                "Something unexpected happened and we couldn't complete your request. You could try again or contact your administrator.",
                "sd.cannedresponses.unexpected.error"
        );
    }

    @Test
    public void searchCannedResponses__zero_limit_should_not_be_allowed() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Zero is rejected too, so the smallest accepted limit is 1.
        final ErrorCollectionResponse response = searchResourceClient.searchExpectingError(
                project1Key, some(0), none(), none(), none(), none(), none(), none(), none(), none(), 400
        );

        assertErrorResponse(
                response,
                "Something unexpected happened and we couldn't complete your request. You could try again or contact your administrator.",
                "sd.cannedresponses.unexpected.error"
        );
    }

    @Test
    public void searchCannedResponses__searching_by_single_word_without_usages_matches_multiple_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // The third positional argument is the query text. Of project 1's responses, only 3 and 4
        // contain complex, and hasSize(2) rules out any other hit.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), some(0), some("complex"), some(false), none(), none(), some(false), none(), none()
        );

        assertThat("2 results are expected to be returned", response.getCannedResponses(), hasSize(2));
        assertThat("Have not received all expected search results", response.getCannedResponses(), hasItems(
                cannedResponse3matcher,
                cannedResponse4matcher
        ));
    }

    @Test
    public void searchCannedResponses__searching_by_disabled_responses_should_return_disabled_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // With the fourth argument some(true) and no query text, the disabled response 5 must be
        // among up to ten results.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), some(0), none(), some(true), none(), none(), none(), none(), none()
        );

        assertThat("Disabled results are present", response.getCannedResponses(), hasItem(cannedResponse5matcher));
    }

    @Test
    public void searchCannedResponses__searching_by_enabled_responses_only_should_not_return_disabled_results() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Here the fourth argument is some(false) and the sixth is some(1). The disabled response
        // must not appear.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), some(0), some(""), some(false), some(1), some(false), some(false), none(), none()
        );

        assertThat("Disabled results are absent", response.getCannedResponses(), not(hasItem(cannedResponse5matcher)));
    }

    @Test
    public void searchCannedResponses__search_should_not_provide_results_from_different_projects() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Scoped to project 1's key, so response 6 from project 2 must be absent even with no
        // query text.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), none(), none(), none(), none(), none(), none(), none(), none()
        );

        assertThat("Responses from other projects are absent", response.getCannedResponses(), not(hasItem(cannedResponse6matcher)));
    }

    @Test
    public void searchCannedResponses__searching_by_a_non_owned_project_should_not_be_allowed() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Project 1's admin is not a member of project 2. The search is expected to fail with 404
        // and the missing-project reason, not with an empty list.
        final ErrorCollectionResponse response = searchResourceClient.searchExpectingError(
                project2Key, some(5), none(), none(), none(), none(), none(), none(), none(), none(), 404
        );

        assertErrorResponse(response, "Project was not found", "sd.admin.servicedesk.error.missingproject");
    }

    @Test
    public void searchCannedResponses__searching_for_non_existing_canned_response_should_give_empty_list() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // A query matching no stored title or text returns an empty list, not an error.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(5), some(0), some("inexistent-unmatched-bullshoot"), none(), none(), none(), none(), none(), none()
        );

        assertThat("No results are present", response.getCannedResponses().size(), is(0));
    }

    @Test
    public void searchCannedResponses__newly_created_canned_responses_should_be_available_in_search_immediately() throws Exception {
        searchResourceClient.asUser(project1Admin.get());
        // This first search runs before the new response exists, so it must not contain it.
        final CannedResponseSearchRestResponse response1 = searchResourceClient.search(
                project1Key, some(15), some(0), some("new"), none(), some(1), none(), none(), none(), none()
        );
        // Built inside the test, after setUp, so it has no matcher field. Its matcher is made
        // right after it is created.
        final CannedResponseFixture cannedResponseFixture = CannedResponseFixture
                .createCannedResponse(project1)
                .withCreator(project1Admin)
                .withTitle("new title")
                .withText("new body")
                .enabled()
                .build();
        final Matcher<CannedResponseRestResponse> cannedResponse = createCannedResponseMatcher(cannedResponseFixture);
        assertThat("There was no response before it was created", response1.getCannedResponses(), not(hasItem(cannedResponse)));

        // The second search follows creation with no wait in between, so the new response must
        // already be findable.
        final CannedResponseSearchRestResponse response2 = searchResourceClient.search(
                project1Key, some(15), none(), some("new"), none(), none(), none(), none(), none(), none()
        );
        assertThat("The response is present after it was created", response2.getCannedResponses(), hasItem(cannedResponse));
    }

    /**
     * Passes asterisks in the query text. Response 4, whose title contains *complex*, must still
     * come back.
     */
    @Test
    public void searchCannedResponses__search_should_escape_lucene_specific_characters() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), some(0), some("*complex*"), some(true), none(), none(), none(), none(), none()
        );

        assertThat("Canned response with markup should be matched", response.getCannedResponses(), hasItem(cannedResponse4matcher));
    }

    @Test
    public void searchCannedResponses__search_should_enable_special_characters_search() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Only the Cyrillic word is sent, without the asterisks that surround it in response 7's
        // title. All other arguments are left unset.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some("заголовок"), none(), none(), none(), none(), none(), none()
        );

        assertThat("UTF-8 characters are supported", response.getCannedResponses(), hasItem(cannedResponse7matcher));
    }

    @Test
    public void searchCannedResponses__search_should_filter_results_by_usages_daysSince_constraint() throws Exception {
        // Usages are recorded through the backdoor client, which takes an explicit timestamp. That
        // lets them be placed in the past.
        backdoor.cannedResponseUsagesClient().asUser(project1Admin.get());
        // Forty days before now, well outside the three-day window passed later as the sixth
        // search argument.
        long timestamp = DateTime.now().minusDays(40).getMillis();
        for (int i = 0; i < 10; ++i) {
            backdoor.cannedResponseUsagesClient().track(cannedResponse1.get().getId(), timestamp);
        }

        //usages are tracked, just not recently used
        searchResourceClient.asUser(project1Admin.get());
        // Response 1 now has 10 usages, all 40 days old. With some(3) in the sixth position it is
        // expected to be left out.
        CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(10), some(0), some("simple"), none(), some(3), none(), none(), none(), none()
        );
        assertThat("Long time no use canned response is not present", response.getCannedResponses(), not(hasItem(
                createCannedResponseMatcher(cannedResponse1, some(10L)))
        ));

        //extra usages should give results
        timestamp = DateTime.now().getMillis();
        // Ten more usages at the current time bring the total to 20. At least one now falls inside
        // the three-day window.
        for (int i = 0; i < 10; ++i) {
            backdoor.cannedResponseUsagesClient().track(cannedResponse1.get().getId(), timestamp);
        }

        response = searchResourceClient.search(
                project1Key, some(10), some(0), some("simple"), none(), some(3), none(), none(), none(), none()
        );
        // The expected count is 20 (10 old plus 10 recent). So the returned total counts every
        // usage, not just those inside the window.
        assertThat("Recently used canned response is present", response.getCannedResponses(), hasItem(
                createCannedResponseMatcher(cannedResponse1, some(20L))
        ));
    }

    @Test
    public void searchCannedResponses__search_should_filter_results_by_usages_for_the_current_user_constraint() throws Exception {
        // The admin's own usages: response 8 ten times, response 2 eleven times (ten in the loop
        // plus one after), and response 1 once.
        usageResourceClient.asUser(project1Admin.get());
        for (int i = 0; i < 10; ++i) {
            usageResourceClient.track(project1Key, cannedResponse8.get().getId());
            usageResourceClient.track(project1Key, cannedResponse2.get().getId());
        }

        usageResourceClient.track(project1Key, cannedResponse1.get().getId());
        usageResourceClient.track(project1Key, cannedResponse2.get().getId());

        // The agent adds ten usages of response 1. These count toward totals but are not the
        // admin's own usages.
        usageResourceClient.asUser(project1Agent.get());
        for (int i = 0; i < 10; ++i) {
            usageResourceClient.track(project1Key, cannedResponse1.get().getId());
        }

        // Expected totals across all users: 8 has 10, 2 has 10 + 1 = 11, and 1 has 1 from the
        // admin + 10 from the agent = 11.
        final Matcher<CannedResponseRestResponse> cannedResponseEightNewMatcher = createCannedResponseMatcher(cannedResponse8.get(), some(10L));
        final Matcher<CannedResponseRestResponse> cannedResponseTwoNewMatcher = createCannedResponseMatcher(cannedResponse2.get(), some(11L));
        final Matcher<CannedResponseRestResponse> cannedResponseOneNewMatcher = createCannedResponseMatcher(cannedResponse1.get(), some(11L));

        searchResourceClient.asUser(project1Admin.get());
        // The search runs as the admin with query simple, the fourth argument some(false) and the
        // seventh some(true). The only enabled matches in project 1 are responses 1, 2 and 8.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some("simple"), some(false), none(), some(true), none(), none(), none()
        );

        // contains checks both membership and order. The expected order is 8, then 1, then 2.
        assertThat(
                "Results are filtered and ordered by user's usages as scores are same",
                response.getCannedResponses(), contains(cannedResponseEightNewMatcher, cannedResponseOneNewMatcher, cannedResponseTwoNewMatcher)
        );
        // Expects three hits, one for each of responses 1, 2 and 8.
        assertThat("Has 2 total hits", response.getTotalHits(), is(3L));
    }

    @Test
    public void searchCannedResponse__total_hit_count_should_return_the_amount_of_hits_for_search_params_given() throws Exception {
        // A random 25-character token appears only in the two responses built below, so the query
        // matches nothing else in project 2.
        final String randomSearchText = RandomStringUtils.randomAlphanumeric(25);
        // Copies response 4's title and appends the token to its text, so this response matches
        // the query only through its text.
        final CannedResponseFixture sampleCannedResponse1 = CannedResponseFixture
                .createCannedResponse(project2)
                .withCreator(project2Admin)
                .withTitle(cannedResponse4.get().getTitle())
                .withText(cannedResponse4.get().getContent().getText() + " - " + randomSearchText)
                .enabled()
                .build();
        // Puts the token at the start of both the title and the text, with response 3's title and
        // text after it.
        final CannedResponseFixture sampleCannedResponse2 = CannedResponseFixture
                .createCannedResponse(project2)
                .withCreator(project2Admin)
                .withTitle(randomSearchText + " ~ " + cannedResponse3.get().getTitle())
                .withText(randomSearchText + " -- " + cannedResponse3.get().getContent().getText())
                .enabled()
                .build();

        // One usage is tracked for the second sample only, so its expected count is 1 while the
        // first sample keeps its creation count.
        usageResourceClient.asUser(project2Admin.get());
        usageResourceClient.track(project2Key, sampleCannedResponse2.get().getId());

        final Matcher<CannedResponseRestResponse> sampleCannedResponse1matcher = createCannedResponseMatcher(sampleCannedResponse1);
        final Matcher<CannedResponseRestResponse> sampleCannedResponse2matcher = createCannedResponseMatcher(sampleCannedResponse2, some(1L));

        searchResourceClient.asUser(project2Admin.get());

        // With limit 1, only one of the two matching responses can be returned. The total hit
        // count still has to report both.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project2Key, some(1), none(), some(randomSearchText), some(false), none(), some(false), some(false), none(), none()
        );

        // Of the two, only the second sample is expected on the page. contains and hasSize
        // together pin the page to exactly that one item.
        assertThat("Results correspond to the query params", response.getCannedResponses(), not(hasItem(sampleCannedResponse1matcher)));
        assertThat("Results correspond to the query params", response.getCannedResponses(), contains(sampleCannedResponse2matcher));
        assertThat("Results correspond to the query params", response.getCannedResponses(), hasSize(1));
        // The limit caps the list but not the count: 1 item returned, 2 hits reported.
        assertThat("The total hits of 2 is returned as 2 canned responses that can match", response.getTotalHits(), is(2L));
    }

    @Test
    public void searchCannedResponse__total_hit_count_should_return_the_amount_of_hits_including_disabled_canned_responses()
            throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Query simple with the fourth argument some(true). Project 1 then yields responses 1, 2,
        // 8 and the disabled 5.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some("simple"), some(true), none(), some(false), some(false), none(), none()
        );

        assertThat("Results correspond to the query params", response.getCannedResponses(), hasItems(
                cannedResponse1matcher,
                cannedResponse2matcher,
                cannedResponse5matcher, //disabled
                cannedResponse8matcher
        ));
        // The total of 4 includes the disabled response, because the search was asked to return
        // disabled ones.
        assertThat("Total hits corresponds results", response.getTotalHits(), is(4L));
    }

    @Test
    public void searchCannedResponse__total_hit_count_should_return_the_amount_of_hits_independently_of_limit_param() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // Limit 2 with the fourth argument unset. The expected 3 hits is one fewer than the 4
        // counted above with disabled responses included.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, some(2), none(), some("simple"), none(), none(), some(false), some(false), none(), none()
        );

        assertThat("Results correspond to the query params", response.getCannedResponses().size(), is(2));
        // Two items on the page, but the total still counts all three matches.
        assertThat("Total hits corresponds results independently of limit param", response.getTotalHits(), is(3L));
    }

    @Test
    public void searchCannedResponse__total_hit_count_should_return_0_when_no_results_matched() throws Exception {
        searchResourceClient.asUser(project1Admin.get());

        // A query that matches nothing gives an empty list and a total of 0, not an error.
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some("someinexistentincorrectquery"), some(false), none(), some(false), some(false), none(), none()
        );

        assertThat("Results are empty", response.getCannedResponses().size(), is(0));
        assertThat("Total hits is 0", response.getTotalHits(), is(0L));
    }

    @Test
    public void searchCannedResponse__when_canned_response_is_created_it_has_zero_usage_count() throws Exception {
        // A random title and text make this new response the only match, so contains can assert on
        // a single item.
        final String randomString = RandomStringUtils.randomAlphanumeric(25);
        final CannedResponseFixture cannedResponse = CannedResponseFixture
                .createCannedResponse(project1)
                .withCreator(project1Admin)
                .withTitle(randomString)
                .withText(randomString)
                .enabled()
                .build();
        // Zero is set explicitly rather than taken from the fixture, so the check does not depend
        // on what count the fixture reported at creation.
        final Matcher<CannedResponseRestResponse> cannedResponseMatcher = createCannedResponseMatcher(cannedResponse, some(0L));

        searchResourceClient.asUser(project1Admin.get());
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some(randomString), some(false), none(), none(), none(), none(), none()
        );

        assertThat("Usages is zero", response.getCannedResponses(), contains(cannedResponseMatcher));
    }

    @Test
    public void searchCannedResponse__usage_count_is_returned_alongside_the_search_result() throws Exception {
        final String randomString = RandomStringUtils.randomAlphanumeric(25);
        // A random title and text make this the only match for the query, so the three usages
        // below are the only ones it can have.
        final CannedResponseFixture cannedResponse = CannedResponseFixture
                .createCannedResponse(project1)
                .withCreator(project1Admin)
                .withTitle(randomString)
                .withText(randomString)
                .enabled()
                .build();
        usageResourceClient.asUser(project1Admin.get());
        // Three track calls by the same user. After a fresh creation they give a count of 3, since
        // tearDown clears usages between tests.
        for (int i = 0; i < 3; ++i) {
            usageResourceClient.track(project1Key, cannedResponse.get().getId());
        }
        // The matcher expects exactly 3, taken from the three calls above rather than from the
        // fixture.
        final Matcher<CannedResponseRestResponse> cannedResponseMatcher = createCannedResponseMatcher(cannedResponse, some(3L));

        searchResourceClient.asUser(project1Admin.get());
        final CannedResponseSearchRestResponse response = searchResourceClient.search(
                project1Key, none(), none(), some(randomString), some(false), none(), none(), none(), none(), none()
        );

        assertThat("Usages count is returned together with the search result", response.getCannedResponses(), contains(cannedResponseMatcher));
    }

}
