/*
 * Checks that deleting a canned response through the manage dialog, opened from the edit-issue
 * dialog, removes it from the popular list. One enabled response titled "simple" is created as a
 * fixture in the inherited project. The test counts it in the dropdown, searches for it, deletes
 * it through the delete dialog and closes each dialog in turn. It then reopens the dropdown from
 * the issue's add-comment area and expects zero popular entries. The class rule is given the
 * canned responses feature flag and wraps every test in the class.
 */
package it.com.tormevex.servicedesk.webdriver.cannedresponses;

import com.atlassian.jira.plugin.issuenav.pageobjects.EditDialog;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.cannedresponses.CannedResponsesDropdown;
import com.atlassian.servicedesk.cannedresponses.DeleteCannedResponseDialog;
import com.atlassian.servicedesk.cannedresponses.ManageCannedResponseDialog;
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
public class DeleteCannedResponsesTest extends BaseCannedResponseWebDriverTest {

    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(),
                                                                                      Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * Static like the inherited fixtures it is built from; it is the project's only canned
     * response, so the popular count starts at 1.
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
    public void open_delete_dialog_from_edit_issue_view_and_delete_a_reponse() {

        final SDIssuePage sdIssuePage = login(admin.getUsername(), admin.getPassword(), SDIssuePage.class, issueKey);

        EditDialog editDialog = sdIssuePage.openEditDialog();

        // Bound to the comment field inside the edit dialog, not the one on the issue page.
        CannedResponsesDropdown dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.cssSelector(".sd-comment-field-form-container"));
        dropdown.open();

        dropdown.waitForPopularCount("Popular list should contain 1 item before the delete", 1);

        ManageCannedResponseDialog manageCannedResponseDialog = dropdown.openManageDialog();
        manageCannedResponseDialog.typeInSearch("simple");
        // Exactly one search row is required so that index 0, opened below, is the fixture
        // response.
        manageCannedResponseDialog.waitForCompleteSearch("Search should return 1 result before delete", 1);

        DeleteCannedResponseDialog deleteDialog = manageCannedResponseDialog.openDeleteDialog(0);
        deleteDialog.submit();

        // A fresh page object for the manage dialog is bound after the submit; the close and the
        // DOM check below use this one.
        manageCannedResponseDialog = product.getPageBinder().bind(ManageCannedResponseDialog.class);

        // The delete dialog must be gone before the manage dialog underneath it is closed.
        Poller.waitUntilFalse("Delete dialog should have been removed from the DOM", deleteDialog.isInDOM());

        manageCannedResponseDialog.close();
        Poller.waitUntilFalse("Management dialog should have been removed from the DOM", manageCannedResponseDialog.isInDOM());

        // Closing the edit dialog returns to the issue view, where the add-comment controls are
        // bound next.
        editDialog.close();

        CollapsedComments collapsedComment = product.getPageBinder().bind(CollapsedComments.class);
        collapsedComment.focusCommentButtons();

        // A second dropdown bound under #addcomment, so the final count comes from the issue view;
        // 1 before and 0 after shows the delete took effect.
        dropdown = product.getPageBinder().bind(CannedResponsesDropdown.class, By.id("addcomment"));
        dropdown.open();

        dropdown.waitForPopularCount("Popular list should be empty after the delete", 0);
    }
}
