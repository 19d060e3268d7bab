/*
 * Checks in a browser that renaming a canned response through the management dialog takes effect
 * both in the dialog's search and in the comment-area dropdown. The single fixture is first
 * confirmed as the dropdown's only entry. Then it is found by searching, opened in the update
 * dialog, given a new title and saved. After the save dialog is gone, searching by the new title
 * must find it. After the management dialog is closed and removed, reopening the dropdown must
 * show the new title.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.ManageCannedResponseDialog;
import com.atlassian.servicedesk.cannedresponses.SaveCannedResponseDialog;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class UpdateCannedResponsesTest extends BaseCannedResponseWebDriverTest
{
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule
            (backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    @Fixture
    protected static CannedResponseFixture cannedResponse1 = CannedResponseFixture.createCannedResponse(testProject)
            .withCreator(adminFixture)
            .withTitle("simple")
            .withText("simple canned response")
            .enabled().build();

    @Test
    public void open_update_dialog_from_comment_area_and_update_a_reponse()
    {
        SDIssuePage sdIssuePage = login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        collapsedComment.focusCommentButtons();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        // The expected count of 1 matches the single fixture declared in this class. The title
        // check confirms that this entry is the fixture before it is changed.
        dropdown.waitForPopularCount("Make sure we have only one response in the dropdown list", 1);
        dropdown.waitForResponseTitle("Dropdown lists should contain the existing canned response", "simple");

        ManageCannedResponseDialog manageCannedResponseDialog = dropdown.openManageDialog();

        manageCannedResponseDialog.typeInSearch("simple");

        manageCannedResponseDialog.waitForCompleteSearch("Search should return 1 result", 1);

        // Index 0 is the only result left after the search, so it is the fixture to be renamed.
        SaveCannedResponseDialog saveDialog = manageCannedResponseDialog.openUpdateDialog(0);

        String newTitle = "Brand new title";
        saveDialog.typeTitle(newTitle);

        saveDialog.submit();

        // Waiting for the save dialog to leave the DOM shows that the submit has completed. Only
        // then is a search by the new title meaningful.
        Poller.waitUntilFalse("Update dialog should have been removed from the DOM", saveDialog.isInDOM());

        manageCannedResponseDialog.typeInSearch(newTitle);

        manageCannedResponseDialog.waitForCompleteSearch("Search using the new title should return 1 result", 1);

        manageCannedResponseDialog.close();

        manageCannedResponseDialog.waitBlanketNotVisible();

        // The management dialog has to be fully removed before the dropdown is opened again,
        // otherwise the dropdown would be operated with the dialog still in the DOM.
        Poller.waitUntilFalse("Management dialog should have been removed from the DOM", manageCannedResponseDialog.isInDOM());

        // The dropdown is reopened so that it shows its entries again; it must still hold one
        // entry, now under the new title.
        dropdown.open();
        dropdown.waitForPopularCount("Make sure we have only one response in the dropdown list", 1);
        dropdown.waitForResponseTitle("Dropdown lists should contain the updated canned response title", newTitle);
    }
}
