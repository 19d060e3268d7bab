/*
 * Browser tests that log in as WALDO, open the ONE_REQUEST_KEY issue view and assert that a
 * security-level control is visible, first in the expanded comment area and then in the edit issue
 * dialog. The mixed-in traits supply the data restore, login, the product and the matchers.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage
import com.atlassian.servicedesk.issue.{CollapsedComments, ExpandedComment}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog
import it.com.tormevex.servicedesk.data.restore.scalatest.RBPLicenseUpgradedFromTPBData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk._
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CommentsInRBPFromTBPTest
    extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with RBPLicenseUpgradedFromTPBData
{

    private val COMMENT = "This comment is for Internal and restricted to Users"

    test("In RBP upgraded from TBP should allow comment with security levels in issue view")
    {
        val issuePage = login(WALDO, WALDO, classOf[ViewIssuePage], ONE_REQUEST_KEY)
        // Binds the collapsed comment area of the issue page opened by login; focusing its buttons
        // expands it, which exposes the security level container.
        val collapsedComment: CollapsedComments = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
        val expandedComment: ExpandedComment = collapsedComment.focusCommentButtons()

        expandedComment.getSecurityLevelContainer.isVisible should be(true)
    }

    test("In RBP upgraded from TBP should allow comment with security levels in other dialogs")
    {
        val issuePage = login(WALDO, WALDO, classOf[ViewIssuePage], ONE_REQUEST_KEY)
        // The check below searches inside this dialog for an element with class security-level.
        val editIssueDialog : EditIssueDialog = issuePage.editIssue();
        editIssueDialog.find(By.className("security-level")).isVisible should be (true)
    }
}
