/*
 * Browser test in which an admin raises a request through the customer portal, then an agent adds
 * one public reply with a mention and one internal comment on that issue. The test checks that the
 * issue view flags only the second comment as internal, and that the portal activity shows the
 * reply but not the internal comment. Each login replaces the browser session, so the steps must
 * run in this order.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.issue.CollapsedComments
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal._
import com.atlassian.servicedesk.ServiceDeskMenu
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestInternalComments
    extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with ABPLicenseEnabledData {

  private val EXT_COM = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from @admin"
  private val INT_COM = "This is an internal comment 1234567890"

  abpTest("Internal comment happy path") {
    val sharedPortalPage =
      // Reaches the shared portal page directly at login when application roles are enabled,
      // otherwise through the About page and the Service Desk menu.
      if (backdoor.applicationRoles2.isEnabled) {
        login(ADMIN, ADMIN, classOf[SharedPortalPage])
      } else {
        login(ADMIN, ADMIN, classOf[AboutPage])
        val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])
        serviceDeskMenu.open().createRequest()
      }

    val mainPortalPage = sharedPortalPage.selectPortal(ONE_PORTAL_ID.toString)
    val createRequestPage = mainPortalPage.selectRequestType("Get IT help")

    createRequestPage.typeValueInField("summary", "Lorem ipsum")
    createRequestPage.typeValueInField("description", "Lorem ipsum")

    createRequestPage.submit(ONE_PORTAL_ID.toString)

    login(ASHTON, ASHTON, classOf[AboutPage])

    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/browse/$ONE_KEY-1")

    val collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    val expandedComment = collapsedComment.focusComment()
    expandedComment.typeComment(EXT_COM)

    // Waits for the mention suggestions raised by "@admin" in EXT_COM before submitting.
    Poller.waitUntilTrue(expandedComment.isMentionsVisibleTimed())
    val collapsedComment2 = expandedComment.submit()

    val expandedComment2 = collapsedComment2.focusComment()
    // Reopens the editor from the collapsed state that submit returned and switches it to internal
    // visibility.
    val internalComment = expandedComment2.switchToInternal()

    val asserter = internalComment.typeCommentAndSubmitAssertion(INT_COM)
    asserter.firstCommentContains(EXT_COM) should be(true)
    asserter.isFirstCommentInternal() should be(false)
    asserter.secondCommentContains(INT_COM) should be(true)
    asserter.isSecondCommentInternal() should be(true)

    // Portal
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/servicedesk/customer/portal/${ONE_PORTAL_ID}/${ONE_KEY}-1")
    val requestDetailsPage2 = product.getPageBinder.bind(classOf[RequestDetailsPage], ONE_PORTAL_ID.toString, s"${ONE_KEY}-1")

    requestDetailsPage2.activityHasText(EXT_COM) should be(true)
    // The negation applies to the boolean before matching, so this passes only when the internal
    // text is absent from portal activity.
    !requestDetailsPage2.activityHasText(INT_COM) should be(true)
  }
}
