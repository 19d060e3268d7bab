/*
 * Tests whether the comment security-level selector appears on a Service Desk issue, depending on
 * the migration type set through RenaissanceMigrationTypeClient. Each test starts from a fresh
 * request that setup creates as the admin, then sets or removes the migration type. It then loads
 * the issue page and checks the inline comment box and the Edit Issue dialog. Only "TBP" is
 * expected to show the selector; "ABP", "none" and an unset type are not. Two tests also create a
 * comment restricted to Administrators and check how the comment edit dialog treats it. The type
 * is reset to "none" after each test.
 */
package it.com.tormevex.servicedesk.webdriver.comment;

import com.atlassian.jira.pageobjects.components.SecurityLevelSelect;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.pageobjects.pages.viewissue.EditCommentDialog;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.jira.pageobjects.pages.viewissue.link.activity.Comment;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.issue.CollapsedComments;
import com.atlassian.servicedesk.issue.ExpandedComment;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.JiraInsiderPopUp;

import it.com.tormevex.servicedesk.backdoor.RenaissanceMigrationTypeClient;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.CustomerRequestTestHelper;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CommentLevelSecurityTest extends BaseServiceDeskWebDriverTest
{
    /**
     * Built fresh in setup for each test, because it needs the environment data of the running
     * test.
     */
    private RenaissanceMigrationTypeClient renaissanceMigrationTypeClient;

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    /**
     * Key of the request created in setup; every page load in this class logs in straight to this
     * issue.
     */
    private String issueKey;

    @Before
    public void setup() {
        renaissanceMigrationTypeClient = new RenaissanceMigrationTypeClient(environmentData());

        product.quickLogin(admin.get().getUsername(), admin.get().getPassword());
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestTestHelper customerRequestTestHelper = new CustomerRequestTestHelper();
        // Creates a request of type "Get IT help" as the admin, so each test gets a new issue with
        // no comments.
        CustomerRequestDTO issueData = customerRequestTestHelper.createRequest(admin.get().getUsername(), admin.get().getPassword(),
                customerRequestClient, testProject.get(), "Get IT help", "My Issue", "My Issue Description");
        issueKey = issueData.getIssueKey();
    }

    @After
    public void revertMigrationType() {
        // Runs even when a test fails, so a "TBP" setting cannot leak into later tests.
        renaissanceMigrationTypeClient.setMigrationType("none");
    }

    @Test
    public void test_type_tbp_has_comment_level_security() {
        renaissanceMigrationTypeClient.setMigrationType("TBP");

        ViewIssuePage issuePage = this.loadViewIssuePage();

        checkCommentLevelSecurityInIssueView(true);
        checkCommentLevelSecurityInOtherDialogs(issuePage, true);
    }

    @Test
    public void test_type_abp_no_comment_level_security() {
        renaissanceMigrationTypeClient.setMigrationType("ABP");

        ViewIssuePage issuePage = this.loadViewIssuePage();

        checkCommentLevelSecurityInIssueView(false);
        checkCommentLevelSecurityInOtherDialogs(issuePage, false);
    }

    @Test
    public void test_type_none_no_comment_level_security() {
        renaissanceMigrationTypeClient.setMigrationType("none");

        ViewIssuePage issuePage = this.loadViewIssuePage();

        checkCommentLevelSecurityInIssueView(false);
        checkCommentLevelSecurityInOtherDialogs(issuePage, false);
    }

    @Test
    public void test_type_not_set_no_comment_level_security() {
        // Removes the stored type entirely rather than setting it, which covers the case where no
        // value exists at all.
        renaissanceMigrationTypeClient.removeMigrationType();

        ViewIssuePage issuePage = this.loadViewIssuePage();

        checkCommentLevelSecurityInIssueView(false);
        checkCommentLevelSecurityInOtherDialogs(issuePage, false);
    }

    @Test
    public void test_security_level_editing_in_tbp() {
        renaissanceMigrationTypeClient.setMigrationType("TBP");

        // Arrange
        ViewIssuePage viewIssuePage = this.loadViewIssuePage();
        // The returned expanded comment box is reused to write the restricted comment, so the
        // editor does not have to be reopened.
        ExpandedComment expandedComment = this.checkCommentLevelSecurityInIssueView(true);
        this.createAdministratorRestrictedComment(expandedComment);

        // Click edit.
        final Comment comment = viewIssuePage.getComments().iterator().next();
        Assert.assertEquals("Restricted to Administrators", comment.getRestriction());
        SubmitFixEditCommentDialog editCommentDialog = this.openCommentDialog(comment);

        // The security level box should be present
        Assert.assertTrue(editCommentDialog.find(By.className("security-level")).isPresent());
        editCommentDialog.close();
    }

    @Test
    public void test_security_restricted_comments_will_be_cleared_when_edited_if_not_tbp() {
        renaissanceMigrationTypeClient.setMigrationType("TBP");

        // Arrange
        ViewIssuePage viewIssuePage = this.loadViewIssuePage();
        ExpandedComment expandedComment = this.checkCommentLevelSecurityInIssueView(true);
        this.createAdministratorRestrictedComment(expandedComment);

        // Click edit.
        final Comment comment = viewIssuePage.getComments().iterator().next();
        Assert.assertEquals("Restricted to Administrators", comment.getRestriction());

        renaissanceMigrationTypeClient.setMigrationType("ABP");
        // The type changes to "ABP" after the restricted comment exists but before the edit dialog
        // opens, so the dialog is expected to appear without the selector.
        SubmitFixEditCommentDialog editCommentDialog =  this.openCommentDialog(comment);

        // The security level box should not exist
        Assert.assertFalse(editCommentDialog.find(By.className("security-level")).isPresent());
        editCommentDialog.typeInput("Updated Comment");
        editCommentDialog.submit();

        // Logs in again to reload the issue, so the assertions read the saved comment rather than
        // the dialog's local state.
        viewIssuePage = login(admin.get().getUsername(), admin.get().getPassword(), ViewIssuePage.class, this.issueKey);
        final Comment updatedComment = viewIssuePage.getComments().iterator().next();
        Assert.assertEquals("Updated Comment", updatedComment.getText());
        // A null restriction shows that saving the comment without the selector cleared its
        // earlier Administrators restriction.
        Assert.assertNull(updatedComment.getRestriction());
    }

    private ViewIssuePage loadViewIssuePage() {
        final ViewIssuePage viewIssuePage = login(admin.get().getUsername(), admin.get().getPassword(), ViewIssuePage.class, this.issueKey);
        // Disable the leave-page prompt
        product.getTester().getDriver().executeScript("window.onbeforeunload = function() {};");

        //close any flags that may obscure the page
        AUIFlags auiFlags = product.getPageBinder().bind(AUIFlags.class);
        // Flags are closed because they can cover the comment and edit controls that the checks
        // click.
        auiFlags.closeAllFlags();

        //close the Jira insider modal popup.
        final JiraInsiderPopUp jiraInsiderPopUp = product.getPageBinder().bind(JiraInsiderPopUp.class);
        // The popup is closed for the same reason, before any control on the page is used.
        jiraInsiderPopUp.close();

        return viewIssuePage;
    }

    /**
     * Expands the collapsed comment box and asserts that the internal submit button is visible,
     * which confirms the agent view loaded. It then asserts that the security-level container is
     * present or absent to match shouldBePresent, and returns the expanded box for further use.
     */
    private ExpandedComment checkCommentLevelSecurityInIssueView(boolean shouldBePresent)
    {
        // Uses delayedBind because the comment area can appear after the page has bound.
        CollapsedComments collapsedComment = product.getPageBinder().delayedBind(CollapsedComments.class).bind();

        ExpandedComment expandedComment = collapsedComment.focusCommentButtons();
        Assert.assertTrue(expandedComment.getInternalSubmitButton().isVisible());
        if (shouldBePresent) {
            Assert.assertTrue(expandedComment.getSecurityLevelContainer().isPresent());
        } else {
            Assert.assertFalse(expandedComment.getSecurityLevelContainer().isPresent());
        }
        return expandedComment;
    }

    /**
     * Runs the same presence check as the inline box, but inside the Edit Issue dialog, whose
     * internal-comment field must be visible first.
     */
    private void checkCommentLevelSecurityInOtherDialogs(ViewIssuePage issuePage, boolean shouldBePresent)
    {
        // First check that the issue is editable.
        EditIssueDialog editIssueDialog = issuePage.editIssue();
        Assert.assertTrue(editIssueDialog.find(By.className("js-sd-internal-comment")).isVisible());
        if (shouldBePresent) {
            Assert.assertTrue(editIssueDialog.find(By.className("security-level")).isPresent());
        } else {
            Assert.assertFalse(editIssueDialog.find(By.className("security-level")).isPresent());
        }
        // Closes the dialog so that later steps in the test work on the issue page and not on an
        // open dialog.
        editIssueDialog.close();
    }

    /**
     * Asserts that the selector is present, so this only works under "TBP". It then types a
     * comment, picks the "administrators" level and submits through the external submit button.
     */
    private void createAdministratorRestrictedComment(ExpandedComment expandedComment) {
        Assert.assertTrue(expandedComment.getInternalSubmitButton().isVisible());
        Assert.assertTrue(expandedComment.getSecurityLevelContainer().isPresent());

        expandedComment.typeComment("This is a comment with a security level set");
        SecurityLevelSelect securityLevelControl = expandedComment.getSecurityLevelControl();
        securityLevelControl.getSelect().open().pickOption("administrators");
        expandedComment.submit(expandedComment.getExternalSubmitButton());
    }

    private SubmitFixEditCommentDialog openCommentDialog(final Comment comment) {
        // Open the dialog through the comment's edit link
        product.getTester().getDriver().findElement(By.id("edit_comment_" + comment.getId())).click();
        return product.getPageBinder().bind(SubmitFixEditCommentDialog.class);
    }
    /**
     * Edit-comment dialog whose submit targets the button with id "comment-edit-submit".
     */
    public static class SubmitFixEditCommentDialog extends EditCommentDialog {
        @Override
        public boolean submit()
        {
            return super.submit(By.id("comment-edit-submit"));
        }
    }

}
