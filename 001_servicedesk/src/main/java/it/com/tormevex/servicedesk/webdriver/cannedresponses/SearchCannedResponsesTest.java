/*
 * Drives the issue page in a browser to check that searching inside the canned-response management
 * dialog narrows its result list. The test logs in as admin, focuses the comment buttons, opens
 * the canned-response dropdown bound to the add-comment area, and then opens the management dialog
 * from it. It waits for the unfiltered list and then for the filtered list, and compares the first
 * hit field by field with the fixture it should match. It closes the dialog and waits for the page
 * blanket to go so that the browser is left usable.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.ManageCannedResponseDialog;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SearchCannedResponsesTest extends BaseCannedResponseWebDriverTest
{
    /**
     * The class rule switches on the canned-responses feature flag around the whole class, so the
     * dropdown and dialog exist before any test method runs.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule
            (backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * The five fixtures below are the data behind the expected counts: four are built with
     * enabled() and one with disabled(). Their titles and texts are chosen so that the word
     * "simple" appears in exactly two of the enabled ones.
     */
    @Fixture
    protected static CannedResponseFixture cannedResponse1 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("simple")
            .withText("simple canned response")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse2 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("more")
            .withText("here is much more longer than simple canned response")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse3 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("complex title and body")
            .withText("body and a title for a canned response could be more complex")
            .enabled().build();

    @Fixture
    protected static CannedResponseFixture cannedResponse4 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("*complex* title and _body_")
            .withText("_body_ and a _title_ for a *canned response* can contain markup")
            .enabled().build();

    /**
     * This is the only fixture built with disabled(). Its text holds "simply", not "simple", so it
     * would not match the later search even if disabled responses were listed.
     */
    @Fixture
    protected static CannedResponseFixture cannedResponse5 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("disabled response")
            .withText("this response should be simply disabled now")
            .disabled().build();

    @Test
    public void open_management_dialog_and_check_some_results_are_displayed_then_make_simple_search()
    {
        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        collapsedComment.focusCommentButtons();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        ManageCannedResponseDialog manageCannedResponseDialog = dropdown.openManageDialog();

        // The expected 4 equals the number of enabled fixtures above. Waiting for that count also
        // makes sure the initial load has finished before anything is typed into the search box.
        manageCannedResponseDialog.waitForCompleteSearch("List of canned responses contains the expected amount of default responses", 4);

        manageCannedResponseDialog.typeInSearch("simple");

        // The expected 2 comes from the fixtures: "simple" occurs in cannedResponse1 (title and
        // text) and in cannedResponse2 (text only), but in neither of the complex ones. The wait
        // also covers the delay of an asynchronous search.
        manageCannedResponseDialog.waitForCompleteSearch("List of canned responses contains the expected amount of responses after a given search", 2);

        ImmutableMap<String,String> response = manageCannedResponseDialog.getResult(0);

        // The first result must be cannedResponse1, the one whose title matches. The text check
        // uses containsString so that extra rendering around the stored text does not fail it.
        Assert.assertThat("Title matches the searched canned response title", response.get("title"), CoreMatchers.is(cannedResponse1.get().getTitle()));
        Assert.assertThat("Text matches the searched canned response text", response.get("text"), CoreMatchers.containsString(cannedResponse1.get().getContent().getText()));
        Assert.assertThat("Last editor matches the searched canned response last editor", response.get("editedBy"), CoreMatchers.is(cannedResponse1.get().getLastUpdatedUser()));

        manageCannedResponseDialog.close();

        // The test waits for the blanket to disappear so that the page is not left covered by a
        // modal overlay.
        manageCannedResponseDialog.waitBlanketNotVisible();
    }
}
