/*
 * Runs browser tests against a service desk customers page, using one project whose admin is also
 * an agent, plus five customers whose usernames sort as Anna, Bruno, Carl, DoraKent, DoraLane. The
 * class rule restores an empty data set, the fixtures supply the users and the project, setup
 * copies their values into fields, and each test logs in and asserts through the page object. The
 * paging scenario runs twice, with the lazy search dark feature on and then off, and changes the
 * global per-page and page-range properties partway through. tearDown puts both properties and the
 * dark feature back so later tests start from defaults.
 */
package it.com.tormevex.servicedesk.webdriver.customers;

import com.atlassian.servicedesk.agent.customers.CustomerAndOrganizationPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import org.hamcrest.CoreMatchers;
import org.hamcrest.collection.IsIterableContainingInAnyOrder;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertThat;

/**
 * These tests are to ensure that customer pagination and searching is working as expected
 */
@Category (CanAffectOtherTests.class)
@RunWith (ServiceDeskStatelessTestRunner.class)
public class CustomersPaginationTest extends BaseServiceDeskWebDriverTest
{
    // Restores the empty data set through the backdoor once for the whole class, so the exact
    // customer counts asserted below start from a known state.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    // The base WebDriver rule is the outer rule, so it starts before and finishes after the
    // outgoing mail rule it wraps.
    @Rule
    public TestRule testRule = RuleChain
            .outerRule(baseServiceDeskWebDriverRule)
            .around(new OutgoingMailEnabledRule(mailSupport));

    // Taken from the project fixture in setup; the signup and access backdoor calls take the id.
    private long projectId;
    // Used to open the customers page and to check the permissions link path.
    private String projectKey;

    // Built with builder defaults; it owns the project and is the account the tests first log in
    // with and the backdoor acts as.
    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();

    // The five customers are declared in alphabetical username order, which is the order the
    // one-per-page assertions expect across pages one to five.
    @Fixture
    private final UserFixture alex = UserFixture.createUser().username("Anna").build();

    @Fixture
    private final UserFixture hussein = UserFixture.createUser().username("Bruno").build();

    @Fixture
    private final UserFixture huy = UserFixture.createUser().username("Carl").build();

    @Fixture
    private final UserFixture liemNguyen = UserFixture.createUser().username("DoraKent").build();

    @Fixture
    private final UserFixture liemPham = UserFixture.createUser().username("DoraLane").build();

    // Created by the admin, who holds both the admin and agent roles; the five other users are
    // added only as customers, so they are what the customers page lists.
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(alex, UserRole.CUSTOMER)
            .withUser(hussein, UserRole.CUSTOMER)
            .withUser(huy, UserRole.CUSTOMER)
            .withUser(liemNguyen, UserRole.CUSTOMER)
            .withUser(liemPham, UserRole.CUSTOMER)
            .build();

    // Despite the names, these hold each customer's username, and every customer-list assertion
    // compares the page's entries with them.
    private String alexFullName, husseinFullName, huyFullName, liemNguyenFullName, liemPhamFullName;
    private UserResponse adminUser;

    // Copies fixture values into plain fields before each test; the project id and key both come
    // from the same project fixture.
    @Before
    public void setup()
    {
        alexFullName = alex.get().getUsername();
        husseinFullName = hussein.get().getUsername();
        huyFullName = huy.get().getUsername();
        liemNguyenFullName = liemNguyen.get().getUsername();
        liemPhamFullName = liemPham.get().getUsername();
        adminUser = admin.get();
        projectId = testProject.get().getProjectId();
        projectKey = testProject.get().getProjectKey();
    }

    // Runs after each test, failed ones included, so paging settings and the dark feature never
    // leak into the next test.
    @After
    public void tearDown()
    {
        // Sets the admin as the acting user first, so the resets that follow are made as the
        // admin.
        backdoor.sdGlobalPropertiesBackdoor().asUser(adminUser);
        backdoor.sdGlobalPropertiesBackdoor().resetCustomerPerPage();
        // Resets both properties, since updatePageProperties can change either one.
        backdoor.sdGlobalPropertiesBackdoor().resetCustomerMaximumPageRange();
        //make sure we put this back to the default value
        backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH());
    }

    // Changes the global customer paging settings as the admin; each Option is applied only when
    // it holds a value, so Option.none() keeps the current setting. For example (2, none) sets two
    // per page and keeps the page range of 3 set earlier.
    private void updatePageProperties(Option<Long> perPage, Option<Long> pageRange)
    {
        backdoor.sdGlobalPropertiesBackdoor().asUser(adminUser);
        perPage.forEach(val -> backdoor.sdGlobalPropertiesBackdoor().setCustomerPerPage(val));
        pageRange.forEach(val -> backdoor.sdGlobalPropertiesBackdoor().setCustomerMaximumPageRange(val));
    }

    /**
     * Enable lazy search on the customer list page and execute the pagination scenarios.
     */
    @Test
    public void testCustomerListAndPagingWithLazyLoadingEnabled()
    {
        // Set for the whole site before the shared scenario runs; tearDown restores the default.
        backdoor.darkFeatures().enableForSite(
                SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH());
        testCustomerListAndPaging();
    }

    /**
     * Disable lazy search on the customer list page and execute the same pagination scenarios.
     */
    @Test
    public void testCustomerListAndPagingWithLazyLoadingDisabled()
    {
        // Runs the same scenario with the flag off, so both modes must report identical lists,
        // totals and page links.
        backdoor.darkFeatures().disableForSite(
                SDIntegrationTestFeatureFlags.CUSTOMER_ORG_LIST_PAGE_LAZY_SEARCH());
        testCustomerListAndPaging();
    }

    // Shared scenario: enables public signup, logs in, checks search with default paging, then
    // paging at one per page with a page range of 3, then two per page. Search text and page
    // position carry over from each step to the next, so steps cannot be reordered without
    // changing the expected values.
    private void testCustomerListAndPaging()
    {
        //enable signups
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);

        //login as an administrator
        CustomerAndOrganizationPage customersPage = login(adminUser.getUsername(), adminUser.getPassword(), CustomerAndOrganizationPage.class, projectKey);

        //ensure all users are there
        assertThat("On first load search shows all users that will fit on the first page", customersPage.getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName, liemNguyenFullName, alexFullName, huyFullName, liemPhamFullName));
        //there is only 1 page
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);

        //make sure our search is case insensitive by searching for part of the email address with different case
        assertThat("Search on email returns all users regardless of search term casing", customersPage.search("example.cOm").getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName, liemNguyenFullName, alexFullName, huyFullName, liemPhamFullName));
        //there is only 1 page
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);
        //clear the search to show all users
        assertThat("After clearing search all customers are visible", customersPage.clearSearch().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName, liemNguyenFullName, alexFullName, huyFullName, liemPhamFullName));
        // After clearing, all five customers fit on one page again, so the summary is "1-5 of 5".
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);
        //make sure that our search form is working
        assertThat("Searching for dora returns all Doras", customersPage.search("dora").getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(liemNguyenFullName, liemPhamFullName));
        // "dora" matches both DoraKent and DoraLane, giving "1-2 of 2".
        verifySearchTotalMessage(customersPage, 1, 2, false, 2);
        // Bruno is found although he is not among the Dora results, so each search replaces the
        // previous term rather than narrowing it.
        assertThat("Searching for bruno returns only 1", customersPage.search("bruno").getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName));
        verifySearchTotalMessage(customersPage, 1, 1, false, 1);
        //this is a search that's not going to match anything
        assertThat("Searching for something that doesn't exist returns appropriate message", customersPage.search("This does not exist").getErrorText(), CoreMatchers.is("No matches for your search."));
        //clear the search to show all users
        assertThat("After clearing search again all customers are visible", customersPage.clearSearch().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName, liemNguyenFullName, alexFullName, huyFullName, liemPhamFullName));
        // This five-on-one-page state is where the paging checks below start.
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);
        //lets only allow for 1 user per page
        updatePageProperties(Option.some(1L), Option.some(3L));
        //reload the page
        customersPage = login(adminUser.getUsername(), adminUser.getPassword(), CustomerAndOrganizationPage.class, projectKey);
        // After the reload with one per page and a page range of 3, a popup is closed before any
        // paging control is clicked.
        customersPage.closeJiraInsiderPopup();
        assertThat("When page size is 1 the first page contains the first user alphabetically is visible", customersPage.getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(alexFullName));
        // With one per page the summary counts only as far as the page range reaches: "1-1 of 3+"
        // shows three known results with more beyond.
        verifySearchTotalMessage(customersPage, 1, 1, true, 3);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(1));
        // The page links leave out the current page and cover a window of three pages; on page 1
        // the window is 1 to 3, so 2 and 3 are listed.
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(false));
        assertThat("When page size is 1 the second page contains the second user alphabetically", customersPage.clickNextPage().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(husseinFullName));
        // On page 2 the window is still 1 to 3, so the links are 1 and 3.
        verifySearchTotalMessage(customersPage, 2, 2, true, 3);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(2));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(1, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When page size is 1 going back to the first page it contains the first user alphabetically is visible", customersPage.clickPrevPage().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(alexFullName));
        verifySearchTotalMessage(customersPage, 1, 1, true, 3);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(1));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(false));
        assertThat("When the page size is 1 the third page contains the third user alphabetically", customersPage.selectPage(3).getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(huyFullName));
        // Jumping to page 3 moves the window to 2 to 4, while the reported total stays "3+".
        verifySearchTotalMessage(customersPage, 3, 3, true, 3);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(3));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When the page size is 1 the fourth page contains the fourth user alphabetically", customersPage.selectPage(4).getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(liemNguyenFullName));
        // The reported total never drops as pages are visited: "3+" up to page 3, "4+" at page 4
        // and again after stepping back to page 3, then an exact 5 once page 5 is shown.
        verifySearchTotalMessage(customersPage, 4, 4, true, 4);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(4));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(3, 5));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When the page size is 1 going back to the third page it contains the third user alphabetically", customersPage.clickPrevPage().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(huyFullName));
        // Stepping back keeps the larger total reached on page 4.
        verifySearchTotalMessage(customersPage, 3, 3, true, 4);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(3));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When the page size is 1 going back to the fourth page it contains the fourth user alphabetically", customersPage.clickNextPage().getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(liemNguyenFullName));
        verifySearchTotalMessage(customersPage, 4, 4, true, 4);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(4));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(3, 5));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When the page size is 1 the fifth page contains the fifth user alphabetically", customersPage.selectPage(5).getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(liemPhamFullName));
        // Page 5 is the last page, so there is no '+' and next is disabled; the window cannot run
        // past the end and stays 3 to 5, listing 3 and 4.
        verifySearchTotalMessage(customersPage, 5, 5, false, 5);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(5));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(3, 4));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(false));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        assertThat("When the page size is 1 going back to the third page again it contains the third user alphabetically", customersPage.selectPage(3).getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(huyFullName));
        // Once the last page has been seen, the exact total of 5 stays when returning to page 3,
        // and next is enabled again.
        verifySearchTotalMessage(customersPage, 3, 3, false, 5);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(3));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
        // A new search returns to page 1 with links 2 and 3; no summary is checked here.
        assertThat("Performing a new search takes you back to the first page and shows the first result alphabetically", customersPage.search("example").getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(alexFullName));
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(1));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(false));
        // Switches to two per page and keeps the range of 3, without reloading; the next search
        // picks up the new size.
        updatePageProperties(Option.some(2L), Option.none());
        // "example.com" matches all five, and two per page gives three pages (2, 2, 1), which all
        // fit in the range, so the summary is exact.
        assertThat("When page size is 2 the search results show the first 2 users alphabetically", customersPage.search("example.com").getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(alexFullName, husseinFullName));
        // Expects "1-2 of 5" with no '+'.
        verifySearchTotalMessage(customersPage, 1, 2, false, 5);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(1));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(false));
        assertThat("When page size is 2 the search results show the third and fourth users alphabetically on the second page", customersPage.selectPage(2).getCustomers(), IsIterableContainingInAnyOrder.<String>containsInAnyOrder(huyFullName, liemNguyenFullName));
        // Page 2 holds results three and four, so the summary reads "3-4 of 5" and the links are 1
        // and 3.
        verifySearchTotalMessage(customersPage, 3, 4, false, 5);
        assertThat(customersPage.getCurrentPage(), CoreMatchers.is(2));
        assertThat(customersPage.getAvailablePages(), IsIterableContainingInAnyOrder.<Integer>containsInAnyOrder(1, 3));
        assertThat(customersPage.isNextAvailable(), CoreMatchers.is(true));
        assertThat(customersPage.isPrevAvailable(), CoreMatchers.is(true));
    }

    // Checks the access text and link for three combinations of open access and public signup,
    // logging in again after each change so the page shows the new state. The link points to the
    // project's request-security admin page in every case.
    @Test
    public void testCustomersAccessConfiguration()
    {
        //disable open access and public signup
        backdoor.signupBackdoorClient().disableOpenAccess(projectId);
        // With both off, the text says only customers added to the project can use it.
        backdoor.signupBackdoorClient().disablePublicSignUp(projectId);

        //login as an administrator
        CustomerAndOrganizationPage customersPage = login(adminUser.getUsername(), adminUser.getPassword(), CustomerAndOrganizationPage.class, projectKey);
        assertThat(customersPage.getUserManagementText(), CoreMatchers.is("This service desk is open to customers who are added to the project. Change permissions."));
        assertThat(customersPage.getUserManagementLinkText(), CoreMatchers.is("Change permissions"));
        assertThat(customersPage.getUserManagementLinkHref(), CoreMatchers.endsWith("/servicedesk/admin/" + projectKey + "/request-security"));

        //enable open access
        backdoor.signupBackdoorClient().enableOpenAccess(projectId);

        // log in again
        customersPage = login("admin", "admin", CustomerAndOrganizationPage.class, projectKey);
        // Open access on and signup still off: every account on the instance is a customer.
        assertThat(customersPage.getUserManagementText(), CoreMatchers.is("Everyone with an account on this JIRA instance is a customer. Change permissions."));
        assertThat(customersPage.getUserManagementLinkText(), CoreMatchers.is("Change permissions"));
        assertThat(customersPage.getUserManagementLinkHref(), CoreMatchers.endsWith("/servicedesk/admin/" + projectKey + "/request-security"));

        //enable public signup and test again
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);

        // log in again
        customersPage = login("admin", "admin", CustomerAndOrganizationPage.class, projectKey);
        // With both open access and public signup on, anyone can raise a request.
        assertThat(customersPage.getUserManagementText(), CoreMatchers.is("Anyone can raise a request in this service desk. Change permissions."));
        assertThat(customersPage.getUserManagementLinkText(), CoreMatchers.is("Change permissions"));
        assertThat(customersPage.getUserManagementLinkHref(), CoreMatchers.endsWith("/servicedesk/admin/" + projectKey + "/request-security"));
    }

    // Builds the expected summary "from-to of total" and appends '+' when hasMore is true; for
    // example (1, 1, true, 3) expects "1-1 of 3+" and (3, 4, false, 5) expects "3-4 of 5".
    private void verifySearchTotalMessage(CustomerAndOrganizationPage customersPaginationPage, int from, int to,
            boolean hasMore, int total)
    {
        String moreText = hasMore ? "+" : "";

        // Compared as an exact string, so spacing and the '+' position must match the page text
        // exactly.
        assertThat(customersPaginationPage.getResultsShowingText(), CoreMatchers.is(from + "-" + to + " of " + total + moreText));
    }
}
