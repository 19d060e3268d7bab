/*
 * Checks that the submit button reads Save in two dialogs: the one that saves a new canned
 * response from the comment box, and the one that updates an existing response from the manage
 * list. Both tests start on the issue created by the base setup and open the canned responses
 * dropdown under the add-comment area. Each reads the button text straight from the driver using
 * the .dialog-submit-button selector. A single enabled fixture response gives the manage list a
 * row to edit. Each test closes the dialogs it opened and waits for them to disappear.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.ManageCannedResponseDialog;
import com.atlassian.servicedesk.cannedresponses.SaveCannedResponseDialog;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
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
public class SaveButtonTitleTest extends BaseCannedResponseWebDriverTest {

    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * The only canned response in the project, so the popular list holds exactly one entry and
     * index 0 in the manage dialog refers to it.
     */
    @Fixture
    protected static CannedResponseFixture cannedResponse1 =
            CannedResponseFixture.createCannedResponse(testProject)
                    .withCreator(adminFixture)
                    .withTitle("simple")
                    .withText("simple canned response")
                    .enabled()
                    .build();

    @Test
    public void save_from_comment_dialog_should_have_button_named_save() {
        login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);

        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        expandedComment.typeComment("This is a comment that will be saved as canned response");

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        SaveCannedResponseDialog saveDialog  = dropdown.openAddDialog();

        // Polls first so that the plain findElement lookup below runs only after the dialog
        // exists.
        Poller.waitUntilTrue("Save canned response dialog should be visible", saveDialog.isInDOM());

        Assert.assertThat("The submit button has text 'Save'",
                product.getTester().getDriver().findElement(By.cssSelector(".dialog-submit-button")).getText(),
                CoreMatchers.is("Save")
        );

        saveDialog.close();
        // The blanket must be hidden before the DOM check, or the dialog could still be closing.
        saveDialog.waitBlanketNotVisible();

        Poller.waitUntilFalse("Save canned response dialog should NOT be visible", saveDialog.isInDOM());

    }

    @Test
    public void edit_dialog_should_have_button_named_save() {
        final SDIssuePage sdIssuePage = login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        collapsedComment.focusCommentButtons();

        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        // A count of 1 confirms that row 0 in the manage dialog is the fixture response.
        dropdown.waitForPopularCount("Make sure we have only one response in the dropdown list", 1);

        ManageCannedResponseDialog manageCannedResponseDialog = dropdown.openManageDialog();

        // The update form comes back as a SaveCannedResponseDialog, so the same submit-button
        // lookup and text check apply to it.
        SaveCannedResponseDialog saveDialog = manageCannedResponseDialog.openUpdateDialog(0);

        Poller.waitUntilTrue("Update dialog should have been added to the DOM", saveDialog.isInDOM());

        Assert.assertThat("The submit button has text 'Save'",
                product.getTester().getDriver().findElement(By.cssSelector(".dialog-submit-button")).getText(),
                CoreMatchers.is("Save")
        );

        saveDialog.close();

        // Here the test waits until the dialog is hidden, not removed, before closing the manage
        // dialog beneath it.
        Poller.waitUntilFalse("Save canned response dialog should NOT be visible", saveDialog.getDialog().timed().isVisible());

        manageCannedResponseDialog.close();
        // Waits for the manage dialog's blanket to clear so that the base teardown can click on
        // the page.
        manageCannedResponseDialog.waitBlanketNotVisible();
    }
}
