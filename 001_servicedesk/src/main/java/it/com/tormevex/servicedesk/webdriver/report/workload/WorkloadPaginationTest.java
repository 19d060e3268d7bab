/*
 * Exercises the agent workload report's pagination through the browser against a service desk
 * project built from user and project fixtures. Before each test, setup shrinks the global paging
 * properties to one agent per page and three page links, logs in as the admin, and checks that the
 * page starts on page 1. Each test then drives next, previous, direct page selection or search,
 * and re-checks the results message, current page, page links and next/previous state through
 * shared static assertion helpers. The paging properties are global, so tearDown resets both of
 * them after every test.
 */
package it.com.tormevex.servicedesk.webdriver.report.workload;

import com.atlassian.servicedesk.agent.workload.WorkloadPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertThat;

/**
 * Test plan:
 * - Moving between pages using next, previous, and page links is correctly supported
 * - When page is changed it is correctly shown at the bottom of the agent list.
 * - When new search is performed page is reset to 1
 * - Using searching with pagination is supported
 */
@RunWith (ServiceDeskStatelessTestRunner.class)
@Category (CanAffectOtherTests.class)
public class WorkloadPaginationTest extends BaseServiceDeskWebDriverTest
{
    // Expected agent total in the "from-to of total" results message; with one agent per page this
    // also means pages 1 through 5 exist.
    private static final int TOTAL_AGENTS = 5;
    // Restores the empty data set once for the whole class, before any fixture or test runs.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    // The base WebDriver rule is the outer rule, so it wraps the outgoing mail rule for every
    // test.
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule)
            .around(new OutgoingMailEnabledRule(mailSupport));

    // Filled from the project fixture in setup, so these fields are only valid from setup onward.
    private long projectId;
    private String projectKey;
    private WorkloadPage workloadPage;

    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private final UserFixture agent = UserFixture.createUser().build();

    @Fixture
    private final UserFixture agent2 = UserFixture.createUser().build();

    @Fixture
    private final UserFixture agent3 = UserFixture.createUser().build();

    // The admin creates the project and holds both the ADMIN and AGENT roles, and three more users
    // join as agents.
    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(admin).
            withUser(admin, UserRole.ADMIN, UserRole.AGENT).
            withUser(agent, UserRole.AGENT).
            withUser(agent2, UserRole.AGENT).
            withUser(agent3, UserRole.AGENT).
            build();


    // Each test assumes the browser is already on page 1 with the reduced paging properties, and
    // setup checks that state before the test body runs.
    @Before
    public void setup() {
        projectId = project.get().getProjectId();
        projectKey = project.get().getProjectKey();

        //service desks/jira users must be approved in order to see the 'login-as' feature for users.
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);

        // Must run before login so the first render of the workload page already uses the small
        // page size and link range.
        updatePageProperties(some(1L), some(3L)); //one agent per page, at most 3 page links shown

        // The workload page for this project key is opened as the admin, and every test drives
        // this same page object.
        workloadPage = login(admin.get().getUsername(), admin.get().getPassword(), WorkloadPage.class, projectKey);
        workloadPage.closeJiraInsiderPopup();

        //Kick off the test from first page
        assertSearchTotalMessage(workloadPage, 1, 1, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 1);
        // Page links leave out the current page: on page 1 with a range of 3, only links 2 and 3
        // are expected.
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertNextIsAndPreviousPageNotAvailable(workloadPage);
    }

    // Both properties are restored even when a test fails, so the shrunken paging does not leak
    // into other tests.
    @After
    public void tearDown() {
        //reset properties
        backdoor.sdGlobalPropertiesBackdoor().asAdmin();
        backdoor.sdGlobalPropertiesBackdoor().resetAgentPerPage();
        backdoor.sdGlobalPropertiesBackdoor().resetAgentMaximumPageRange();
    }


    // An empty Option leaves that property unchanged, because foreach only calls the setter when a
    // value is present; setup passes both values.
    private void updatePageProperties(Option<Long> perPage, Option<Long> pageRange) {
        backdoor.sdGlobalPropertiesBackdoor().asAdmin();
        perPage.foreach(perPageValue -> backdoor.sdGlobalPropertiesBackdoor().setAgentPerPage(perPageValue));
        pageRange.foreach(pageRangeValue -> backdoor.sdGlobalPropertiesBackdoor().setAgentMaximumPageRange(pageRangeValue));
    }

    // Checks next and then previous in turn: 1 → 2 → 1, with links and button state checked at
    // each stop.
    @Test
    public void movingBetweenPages_firstToNextToPrevious() {
        //kick off the test on first page
        workloadPage.clickNextPage();

        //we're now on page 2, as per test plan
        assertSearchTotalMessage(workloadPage, 2, 2, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 2);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(1, 3));
        assertNextAndPreviousPageIsAvailable(workloadPage);


        //Test plan: move back to the first page
        workloadPage.clickPrevPage();

        assertSearchTotalMessage(workloadPage, 1, 1, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 1);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertNextIsAndPreviousPageNotAvailable(workloadPage);
    }

    // Jumps straight to page 3 with a page link, then steps 3 → 4 → 3.
    @Test
    public void movingBetweenPages_firstToThirdToNextToPrevious() {
        workloadPage.selectPage(3);

        assertSearchTotalMessage(workloadPage, 3, 3, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 3);
        // On page 3 the expected links are its neighbours 2 and 4, and on page 4 they are 3 and 5.
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2, 4));
        assertNextAndPreviousPageIsAvailable(workloadPage);

        workloadPage.clickNextPage();

        assertSearchTotalMessage(workloadPage, 4, 4, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 4);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(3, 5));
        assertNextAndPreviousPageIsAvailable(workloadPage);

        workloadPage.clickPrevPage();

        assertSearchTotalMessage(workloadPage, 3, 3, TOTAL_AGENTS);
        assertPageNumber(workloadPage, 3);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2, 4));
        assertNextAndPreviousPageIsAvailable(workloadPage);
    }

    // Moves off page 1 first, so the check that the search sends the page back to 1 has an effect
    // to undo.
    @Test
    public void newSearchResetsPageToFirstPage() {
        //moving to arbitrary page
        workloadPage.selectPage(3);

        //search should reset to first page
        workloadPage.search("example");
        // No results message is checked here; the test checks only the page number, the links and
        // the next/previous state.
        assertPageNumber(workloadPage, 1);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertNextIsAndPreviousPageNotAvailable(workloadPage);
    }

    // The search results still fill at least three pages, because links 2 and 3 are expected on
    // page 1.
    @Test
    public void paginatingOnSearchResults() {
        workloadPage.search("example.com");

        assertPageNumber(workloadPage, 1);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(2,3));
        assertNextIsAndPreviousPageNotAvailable(workloadPage);

        //kick off the test on second page to test previous page functionality
        workloadPage.selectPage(2);

        // Selecting page 2 within the search results should show links 1 and 3 and enable both
        // previous and next.
        assertPageNumber(workloadPage, 2);
        assertThat(workloadPage.getAvailablePages(), containsInAnyOrder(1, 3));
        assertNextAndPreviousPageIsAvailable(workloadPage);

    }


    private static void assertNextAndPreviousPageIsAvailable(WorkloadPage workloadPage) {
        assertNextPageIsAvailable(workloadPage);
        assertPreviousPageIsAvailable(workloadPage);
    }

    // Used on page 1: next must be enabled and previous disabled.
    private static void assertNextIsAndPreviousPageNotAvailable(WorkloadPage workloadPage) {
        assertNextPageIsAvailable(workloadPage);
        assertPreviousPageNotAvailable(workloadPage);
    }

    private static void assertNextPageIsAvailable(WorkloadPage workloadPage) {
        assertThat("next page available", workloadPage.isNextAvailable(), is(true));
    }

    private static void assertPreviousPageIsAvailable(WorkloadPage workloadPage) {
        assertThat("previous page available", workloadPage.isPrevAvailable(), is(true));
    }

    private static void assertNextPageNotAvailable(WorkloadPage workloadPage) {
        assertThat("next page available", workloadPage.isNextAvailable(), is(false));
    }

    private static void assertPreviousPageNotAvailable(WorkloadPage workloadPage) {
        assertThat("previous page available", workloadPage.isPrevAvailable(), is(false));
    }

    private static void assertPageNumber(WorkloadPage workloadPage, int pageNumber) {
        assertThat("current page number", workloadPage.getCurrentPage(), is(pageNumber));
    }

    // Builds the expected text exactly; for example, from 2, to 2 and total 5 gives "2-2 of 5
    // agents", and a total of 1 uses the singular "agent".
    private static void assertSearchTotalMessage(final WorkloadPage workloadPage, final int from, final int to, final int total) {
        String moreText = total == 1 ? " agent" : " agents";
        assertThat("incorrect agents showing message", workloadPage.getResultsShowingText(), is(from + "-" + to + " of " + total + moreText));
    }
}
