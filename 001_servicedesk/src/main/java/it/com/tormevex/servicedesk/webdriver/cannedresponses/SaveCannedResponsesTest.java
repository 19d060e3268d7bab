/*
 * Covers adding a canned response from the issue view and opening the add dialog from the
 * edit-issue dialog. The first test types a comment and checks that the dropdown's frequently used
 * and popular lists are empty. It then opens the add dialog, expects the comment text copied into
 * it, and saves it under a title. After saving it expects one popular entry, while the frequently
 * used list stays at zero. The second test only opens and closes the add dialog inside the
 * edit-issue dialog, then cancels that dialog and accepts any browser confirmation raised. No
 * canned response fixture is declared here, so the project starts with none.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.SaveCannedResponseDialog;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.util.ClickableHelper;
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
public class SaveCannedResponsesTest extends BaseCannedResponseWebDriverTest {

    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
                                                                                      Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    @Test
    public void save_existing_comment_as_canned_response_from_details_view() {

        final String cannedResponseTitle = "Simple title";
        final String commentText = "This is a comment that will be saved as canned response";

        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        expandedComment.typeComment("This is a comment that will be saved as canned response");

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();
        // Zero counts before saving set the baseline for the checks after the submit; this class
        // creates no canned responses up front.
        dropdown.waitForFrequentlyUsedCount("Frequently used list should be empty", 0);
        dropdown.waitForPopularCount("Popular list should be empty", 0);

        SaveCannedResponseDialog saveCannedResponseDialog = dropdown.openAddDialog();

        String cannedResponseContent = saveCannedResponseDialog.getCommentTextArea().getValue();
        // Must equal the text typed into the comment above, character for character.
        Assert.assertThat("Existing text in the comment was moved to Canned Response content text area", cannedResponseContent, CoreMatchers.is("This is a comment that will be saved as canned response"));

        saveCannedResponseDialog.typeTitle("Simple title");
        saveCannedResponseDialog.submit();
        // The blanket wait here and the DOM check below make sure the dialog is fully gone before
        // the dropdown is reopened.
        saveCannedResponseDialog.waitBlanketNotVisible();

        Poller.waitUntilFalse("Dialog should be closed and removed after submit",
                              saveCannedResponseDialog.isInDOM());

        // reopen the dropdown to check the lists after saving
        dropdown.open();

        // Saving moves popular from 0 to 1, while frequently used stays at 0, as asserted here.
        dropdown.waitForFrequentlyUsedCount("Frequently used list should be empty, event after a response was included", 0);
        dropdown.waitForPopularCount("Popular list should contain the recently added response", 1);
    }

    @Test
    public void open_save_dialog_from_edit_issue_dialog() {

        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        // The edit-issue dialog is opened by clicking its button through the raw driver, not
        // through a page object.
        product.getTester().getDriver().findElement(By.id("edit-issue")).click();
        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.cssSelector("sd-comment-field"));
        dropdown.open();

        SaveCannedResponseDialog saveCannedResponseDialog = dropdown.openAddDialog();

        // A visible content area shows that the add dialog has rendered inside the edit dialog.
        Poller.waitUntilTrue("Save canned response dialog should be visible",
                saveCannedResponseDialog.getCommentTextArea().timed().isVisible());

        saveCannedResponseDialog.close();
        Poller.waitUntilFalse("Dialog is not in DOM", saveCannedResponseDialog.isInDOM());

        // Close the edit issue dialog
        ClickableHelper.clickIfExists(product.getTester().getDriver(), By.cssSelector("#edit-issue-dialog a.cancel"));
        // Cancelling the edit dialog may raise a browser confirm prompt; the helper accepts it if
        // present and does nothing otherwise.
        acceptConfirmationDialogIfExists(product.getTester().getDriver());
    }
}
