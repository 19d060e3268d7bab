/*
 * WebDriver integration test for a service desk project's customers page. It covers listing,
 * case-insensitive search, paging driven by the global per-page and page-range properties, the
 * access-configuration notice, and inviting customers through either invite flow, checking the
 * invitation emails. The class rule restores an empty data set once per class. setup then builds a
 * project plus one extra user and records the project's id and key for the backdoor calls and
 * logins. Each test changes settings through the backdoor, logs in to the page object and asserts
 * on it; tearDown puts the global properties and feature flag back.
 */
package it.com.tormevex.servicedesk.webdriver.customers;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.agent.customers.CustomersPaginationPage;
import com.atlassian.servicedesk.agent.customers.InviteCustomersDialog;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import javax.mail.internet.MimeMessage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.atlassian.fugue.Option.none;
import static com.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.NEW_CUSTOMER_INVITE_DIALOG;
import static it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.either;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertThat;

public class CustomersPaginationTest extends BaseServiceDeskWebDriverTest {

    /**
     * Set fresh in setup before every test, then passed to the signup backdoor calls and to login
     * to open this project's customers page.
     */
    private long projectId;
    private String projectKey;

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    /**
     * outerRule makes the base WebDriver rule wrap the mail rule, so outgoing mail is enabled
     * inside the browser session for each test.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule)
            .around(new OutgoingMailEnabledRule(backdoor, mailSupport));

    @Before
    public void setup() {
        // Its email is set to the full-name text rather than an address, which is why the later
        // "example.cOm" search expects the other four users but not this one.
        TestDataContext testDataContext = getSimplestSetupForIntegrationTest();
        testDataContext
                .createUser("phb").password("phb").fullName("Pointy Haired Boxx").email("Pointy Haired Boxx");

        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        // Takes the first project of the setup response, so the setup data must create at least
        // one project or get(0) throws.
        final ProjectResponse projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectId = projectOne.getProjectId();
        projectKey = projectOne.getProjectKey();
    }

    @After
    public void tearDown() {
        // Switches the properties backdoor to admin before the resets, since paging and the invite
        // flag are global and would otherwise carry into later tests of this class.
        backdoor.sdGlobalPropertiesBackdoor().asAdmin();
        backdoor.sdGlobalPropertiesBackdoor().resetCustomerPerPage();
        backdoor.sdGlobalPropertiesBackdoor().resetCustomerMaximumPageRange();
        backdoor.sdFeatureControl().resetSDFeatureFlagState(NEW_CUSTOMER_INVITE_DIALOG());
    }

    /**
     * Option.foreach runs only for some, so passing none() leaves that property at its current
     * value, as the second search phase does with the page range.
     */
    private void updatePageProperties(Option<Long> perPage, Option<Long> pageRange) {
        backdoor.sdGlobalPropertiesBackdoor().asAdmin();
        perPage.foreach(value -> backdoor.sdGlobalPropertiesBackdoor().setCustomerPerPage(value));
        pageRange.foreach(value -> backdoor.sdGlobalPropertiesBackdoor().setCustomerMaximumPageRange(value));
    }

    @Test
    public void testCustomerListAndPaging() {
        // Public sign-up is enabled first; the access notice depends on this setting, as
        // testCustomersAccessConfiguration shows.
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);

        CustomersPaginationPage customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);
        assertThat(customersPage.getCustomers(), containsInAnyOrder("admin", "Ashton Administrator", "Patricia Project Manager", "Waldo See Waldo Does", "Pointy Haired Boxx"));
        // With default paging all five customers fit on one page, so the summary reads "1-5 of 5
        // customers" with no "+".
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);

        // Check case insensitive search
        assertThat(customersPage.search("example.cOm").getCustomers(), containsInAnyOrder("admin", "Ashton Administrator", "Patricia Project Manager", "Waldo See Waldo Does"));
        verifySearchTotalMessage(customersPage, 1, 4, false, 4);
        // Remove filter
        assertThat(customersPage.clearSearch().getCustomers(), containsInAnyOrder("admin", "Ashton Administrator", "Patricia Project Manager", "Waldo See Waldo Does", "Pointy Haired Boxx"));
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);

        assertThat(customersPage.search("admin").getCustomers(), containsInAnyOrder("admin", "Ashton Administrator"));
        verifySearchTotalMessage(customersPage, 1, 2, false, 2);
        assertThat(customersPage.search("PATRI").getCustomers(), containsInAnyOrder("Patricia Project Manager"));
        verifySearchTotalMessage(customersPage, 1, 1, false, 1);

        // A search with no hits shows an error text instead of a list, so no summary check
        // follows.
        assertThat(customersPage.search("This does not exist").getErrorText(), is("No matches for your search."));
        // Remove filter

        assertThat(customersPage.clearSearch().getCustomers(), containsInAnyOrder("admin", "Ashton Administrator", "Patricia Project Manager", "Waldo See Waldo Does", "Pointy Haired Boxx"));
        verifySearchTotalMessage(customersPage, 1, 5, false, 5);

        // One customer per page and a page range of three, so each page holds exactly one user and
        // only a window of pages is known at once.
        updatePageProperties(some(1L), some(3L));

        // Logs in again so the customers page is loaded after the property change.
        customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);
        customersPage.closeJiraInsiderPopup();

        assertThat(customersPage.getCustomers(), containsInAnyOrder("admin"));
        // Traced: (1, 1, true, 3) expects "1-1 of 3+ customers"; the total is capped at the range
        // and the "+" marks more beyond it.
        verifySearchTotalMessage(customersPage, 1, 1, true, 3);
        assertThat(customersPage.getCurrentPage(), is(1));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(false));

        // Next Page
        assertThat(customersPage.clickNextPage().getCustomers(), containsInAnyOrder("Ashton Administrator"));
        // Moving to page 2 keeps the capped total of 3+, and both neighbours 1 and 3 are offered.
        verifySearchTotalMessage(customersPage, 2, 2, true, 3);
        assertThat(customersPage.getCurrentPage(), is(2));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(1, 3));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));

        // Prev Page
        assertThat(customersPage.clickPrevPage().getCustomers(), containsInAnyOrder("admin"));
        verifySearchTotalMessage(customersPage, 1, 1, true, 3);
        assertThat(customersPage.getCurrentPage(), is(1));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(false));

        // Select Page
        assertThat(customersPage.selectPage(3).getCustomers(), containsInAnyOrder("Patricia Project Manager"));
        // Page 3 offers 2 and 4, so page 4 now lies beyond the capped total of 3+.
        verifySearchTotalMessage(customersPage, 3, 3, true, 3);
        assertThat(customersPage.getCurrentPage(), is(3));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));

        // Move through a range

        // Select Page
        assertThat(customersPage.selectPage(4).getCustomers(), containsInAnyOrder("Pointy Haired Boxx"));
        // Reaching page 4 raises the shown total to 4+, as the known window extends one page
        // further.
        verifySearchTotalMessage(customersPage, 4, 4, true, 4);
        assertThat(customersPage.getCurrentPage(), is(4));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(3, 5));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));


        // Prev and Next Page
        assertThat(customersPage.clickPrevPage().getCustomers(), containsInAnyOrder("Patricia Project Manager"));
        // Going back keeps the larger total of 4+ already learned rather than shrinking it.
        verifySearchTotalMessage(customersPage, 3, 3, true, 4);
        assertThat(customersPage.getCurrentPage(), is(3));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));

        assertThat(customersPage.clickNextPage().getCustomers(), containsInAnyOrder("Pointy Haired Boxx"));
        verifySearchTotalMessage(customersPage, 4, 4, true, 4);
        assertThat(customersPage.getCurrentPage(), is(4));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(3, 5));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));

        // Select last page
        assertThat(customersPage.selectPage(5).getCustomers(), containsInAnyOrder("Waldo See Waldo Does"));
        // The last page clears the "+", since the true total of five is now known; only Prev stays
        // enabled.
        verifySearchTotalMessage(customersPage, 5, 5, false, 5);
        assertThat(customersPage.getCurrentPage(), is(5));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(3,4));
        assertThat(customersPage.isNextAvailable(), is(false));
        assertThat(customersPage.isPrevAvailable(), is(true));

        assertThat(customersPage.selectPage(3).getCustomers(), containsInAnyOrder("Patricia Project Manager"));
        // Returning to page 3 keeps the exact total of 5 without "+".
        verifySearchTotalMessage(customersPage, 3, 3, false, 5);
        assertThat(customersPage.getCurrentPage(), is(3));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 4));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(true));

        // Search and navigate back to 1
        assertThat(customersPage.search("example").getCustomers(), containsInAnyOrder("admin"));
        assertThat(customersPage.getCurrentPage(), is(1));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2, 3));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(false));

        // And update the page properties
        updatePageProperties(some(2L), none());

        // Base search result (4 items, 2 pages)
        assertThat(customersPage.search("example.com").getCustomers(), containsInAnyOrder("admin", "Ashton Administrator"));
        // Four matches at two per page give two pages, so "1-2 of 4 customers" and only page 2 is
        // offered.
        verifySearchTotalMessage(customersPage, 1, 2, false, 4);
        assertThat(customersPage.getCurrentPage(), is(1));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(2));
        assertThat(customersPage.isNextAvailable(), is(true));
        assertThat(customersPage.isPrevAvailable(), is(false));

        assertThat(customersPage.selectPage(2).getCustomers(), containsInAnyOrder("Patricia Project Manager", "Waldo See Waldo Does"));
        // Page 2 covers items three and four, so the summary reads "3-4 of 4" and Next is
        // disabled.
        verifySearchTotalMessage(customersPage, 3, 4, false, 4);
        assertThat(customersPage.getCurrentPage(), is(2));
        assertThat(customersPage.getAvailablePages(), containsInAnyOrder(1));
        assertThat(customersPage.isNextAvailable(), is(false));
        assertThat(customersPage.isPrevAvailable(), is(true));
    }

    @Test
    public void testCustomersAccessConfiguration() {
        // Both switches are turned off first so the page starts in its most closed state, which
        // links to the project's roles admin.
        backdoor.signupBackdoorClient().disableOpenAccess(projectId);
        backdoor.signupBackdoorClient().disablePublicSignUp(projectId);

        CustomersPaginationPage customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);
        assertThat(customersPage.getUserManagementText(), is("Remove a customer from users and roles."));
        assertThat(customersPage.getUserManagementLinkText(), is("users and roles"));
        assertThat(customersPage.getUserManagementLinkHref(), endsWith("/plugins/servlet/project-config/" + projectKey + "/roles"));

        // Open access alone changes the notice and points the link at the request-security admin
        // page.
        backdoor.signupBackdoorClient().enableOpenAccess(projectId);

        customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);
        assertThat(customersPage.getUserManagementText(), is("This service desk is open to everyone with an account."));
        assertThat(customersPage.getUserManagementLinkText(), is("everyone with an account"));
        assertThat(customersPage.getUserManagementLinkHref(), endsWith("/servicedesk/admin/" + projectKey + "/request-security"));

        // Adding public sign-up on top of open access gives the third wording, with the same link
        // target.
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);

        customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);

        assertThat(customersPage.getUserManagementText(), is("This service desk is open and anyone can sign up for a customer account."));
        assertThat(customersPage.getUserManagementLinkText(), is("anyone can sign up for a customer account"));
        assertThat(customersPage.getUserManagementLinkHref(), endsWith("/servicedesk/admin/" + projectKey + "/request-security"));
    }

    @Test
    public void testOldInviteCustomers() throws InterruptedException {
        // Runs the shared flow with the new-invite-dialog feature flag disabled.
        doTestInviteCustomers(false);
    }

    @Test
    public void testInviteCustomers() throws InterruptedException {
        // Runs the shared flow with the new-invite-dialog feature flag enabled.
        doTestInviteCustomers(true);
    }

    private void doTestInviteCustomers(boolean newDialog) throws InterruptedException {
        // Two per page with a range of five, so all three pages of the five customers are known
        // and no "+" appears.
        updatePageProperties(some(2L), some(5L));
        backdoor.signupBackdoorClient().enablePublicSignUp(projectId);
        // The flag picks which invite flow the page renders, and it must be set before login for
        // the page to pick it up.
        if (newDialog) {
            backdoor.sdFeatureControl().enableSDFeature(NEW_CUSTOMER_INVITE_DIALOG());
        } else {
            backdoor.sdFeatureControl().disableSDFeature(NEW_CUSTOMER_INVITE_DIALOG());
        }

        CustomersPaginationPage customersPage = login("admin", "admin", CustomersPaginationPage.class, projectKey);

        assertThat(customersPage.selectPage(3).getCustomers(), containsInAnyOrder("Waldo See Waldo Does"));
        assertThat(customersPage.getCurrentPage(), is(3));
        // Page 3 holds only the fifth customer, so the summary is "5-5 of 5".
        verifySearchTotalMessage(customersPage, 5, 5, false, 5);

        // After both are invited the test expects the first on page 3 beside the existing customer
        // and the second alone on page 4.
        final List<String> newCustomers = ImmutableList.of("zblah@blah.com", "zztop@this.up");
        if (newDialog) {
            InviteCustomersDialog inviteCustomersDialog = customersPage.openInviteCustomerDialog();
            inviteCustomersDialog.enterCustomers(newCustomers);
            inviteCustomersDialog.clickInviteButtonAndWaitPageRendered();
        } else {
            customersPage.inviteCustomersOld(newCustomers);
        }

        // Flushes the queued outgoing mail, then blocks until two messages have arrived, so
        // indexing [0] and [1] below has two entries.
        mailSupport.flushQueue();
        mailSupport.getMailService().waitForIncomingMessage(2);
        final MimeMessage[] receivedMessages = mailSupport.getMailService().getReceivedMessages();

        final Document email0 = Jsoup.parse(mailSupport.getMailContent(receivedMessages[0]));
        final Document email1 = Jsoup.parse(mailSupport.getMailContent(receivedMessages[1]));

        assertThat(email0.body().text(), containsString("admin has invited you to the " + projectKey + " portal"));
        assertThat(email1.body().text(), containsString("admin has invited you to the " + projectKey + " portal"));

        // The either/or matcher allows the two emails to arrive in any order; the "@" is
        // percent-encoded as %40 in the portal link.
        assertThat(email0.body().html(), either(containsString("visitportal?username=zblah%40blah.com")).or(containsString("visitportal?username=zztop%40this.up")));
        assertThat(email1.body().html(), either(containsString("visitportal?username=zblah%40blah.com")).or(containsString("visitportal?username=zztop%40this.up")));

        assertThat(customersPage.getCustomers(), containsInAnyOrder("Waldo See Waldo Does", "zblah@blah.com"));
        assertThat(customersPage.getCurrentPage(), is(3));
        // The page stays on 3 after inviting; seven customers at two per page put items five and
        // six here.
        verifySearchTotalMessage(customersPage, 5, 6, false, 7);

        assertThat(customersPage.clickNextPage().getCustomers(), containsInAnyOrder("zztop@this.up"));
        assertThat(customersPage.getCurrentPage(), is(4));

        // Page 4 holds only the seventh customer, so from and to are both 7.
        verifySearchTotalMessage(customersPage, 7, 7, false, 7);
    }

    /**
     * Builds the expected summary text "from-to of total[+] customer(s)" and compares it with the
     * page's results text.
     */
    private void verifySearchTotalMessage(CustomersPaginationPage customersPaginationPage, int from, int to, boolean hasMore, int total) {
        // Plural unless the total is exactly one: (1, 1, false, 1) gives "1-1 of 1 customer".
        String customerText = total > 1 ? " customers" : " customer";
        // The "+" is attached straight to the total, e.g. (1, 1, true, 3) gives "1-1 of 3+
        // customers".
        String moreText = hasMore ? "+" : "";
        assertThat(customersPaginationPage.getResultsShowingText(), is(from + "-" + to + " of " + total+moreText + customerText));
    }


}
