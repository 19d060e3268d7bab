/*
 * Runs WebDriver tests against restored data for a Service Desk license upgraded from ABP to RBP,
 * logged in as WALDO on one request's view page. The first test checks that no comment
 * security-level control appears in the comment area or in the edit-issue dialog. The second test
 * opens an existing restricted comment for editing and finds no security-level control there. It
 * then saves the comment with `addToIssueOnly` and polls until the restriction label is gone.
 */
package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk.data.restore.scalatest.RBPLicenseUpgradedFromABPData
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import com.atlassian.pageobjects.elements.query.{Poller, Queries}
import com.google.common.base.Supplier
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner
import scala.collection.JavaConverters._
import com.atlassian.pageobjects.util.InjectingTestedProducts.asInjectionContext
import com.atlassian.pageobjects.elements.timeout.Timeouts
import com.atlassian.servicedesk.agent.comment.EditCommentDialog
import com.atlassian.servicedesk.issue.{CollapsedComments, ExpandedComment}

@RunWith(classOf[JUnitRunner])
class CommentsInRBPFromABPTest extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with RBPLicenseUpgradedFromABPData {

  /**
   * Lazy, so `Timeouts` is looked up from the product's injection context only on first use, which
   * is in the polling query of the second test.
   */
  private lazy val timeouts: Timeouts = asInjectionContext(product).getInstance(classOf[Timeouts])

  test("In RBP upgraded from ABP should not allow comment with security levels") {
    //when
    val issuePage = login(WALDO, WALDO, classOf[ViewIssuePage], ONE_REQUEST_KEY)
    val collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
    // Focusing the comment buttons returns the expanded comment form, which is the only place the
    // security-level container can be queried.
    val expandedComment: ExpandedComment = collapsedComment.focusCommentButtons()

    expandedComment.getSecurityLevelContainer.isPresent should be(false)

    //when
    val editIssueDialog = issuePage.editIssue()

    editIssueDialog.find(By.className("security-level")).isPresent should be(false)
  }

  test("In RBP upgraded from ABP should not allow to change the restriction of existing restricted comments") {
    //when
    val issuePage = login(WALDO, WALDO, classOf[ViewIssuePage], ONE_REQUEST_KEY)

    //then
    val comment = issuePage.getComments.iterator().next()

    comment.getRestriction should be(s"Restricted to $DEVELOPER_ROLE_NAME")
    // The click goes through JavaScript on the first element with class `edit-comment`, not
    // through a WebDriver click.
    product.getTester.getDriver.executeScript("arguments[0].click()", driver.findElement(By.className("edit-comment")))

    val editCommentDialog = product.getPageBinder.bind(classOf[EditCommentDialog])

    //then
    editCommentDialog.find(By.className("security-level")).isPresent should be(false)

    //when
    editCommentDialog.addToIssueOnly()

    // true once the first comment no longer shows a restriction; lookup failures count as false
    val commentHasNoRestriction = Queries.forSupplier(timeouts, new Supplier[Boolean] {
      override def get(): Boolean =
        try {
          // A null restriction means the label is absent. If reading the comments throws, for
          // example while the page re-renders, the result counts as false and polling goes on.
          issuePage.getComments.iterator().next().getRestriction == null
        } catch {
          case _: Exception => false
        }
    })
    // Fails with this message if the query does not return true within the wait set by `timeouts`.
    Poller.waitUntilEquals("Restricted to Developers label should not be shown", true, commentHasNoRestriction)
  }

}
