/*
 * Checks that only the public comment on a service desk request shows in the customer portal,
 * hiding both an internal comment and one added while logged out. The test grants browse and
 * comment permissions on a project's permission scheme, creates a request as an admin, then adds a
 * public and an internal comment as a signed-in agent. It logs out through the portal header, adds
 * a third comment through the internal path with no one signed in, and then signs back in as
 * admin. Finally it opens the request in the portal and checks which comment texts appear in the
 * activity.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.issue.{CollapsedComments, ExpandedExternalComment, ExpandedInternalComment}
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.servicedesk.portal.{MainPortalPage, RequestDetailsPage}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.webdriver.pageobjects.WebDriverTester
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}

class TestAnonymousUserComment extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport with FailedTestScreenShot with RestSupport with ServiceDeskWebClient
  with ABPLicenseEnabledData with ServiceDeskTestUtil {
  /**
   * Left unset until the test body assigns them from the running product, so goToUrl works only
   * after those assignments.
   */
  var baseUrl: String = _
  var tester: WebDriverTester = _
  val EXT_COM = "public comment"
  val INT_COM = "internal comment"
  val ANO_COM = "anonymous comment"

  /**
   * Prefixes the instance base URL, so callers pass only a path such as "/browse/KEY".
   */
  def goToUrl(url: String): Unit = {
    tester.gotoUrl(baseUrl + url)
  }

  abpTest("Anonymous comment can not be displayed in portals") {
    tester = product.getTester
    baseUrl = product.getProductInstance.getBaseUrl

    val onePermissionSchemeId = getPermissionSchemeId(ONE_KEY)
    // Both permissions are added with the "group" type before any comment is made.
    backdoor.keyAwarePermissionSchemeControl.addPermission(onePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, "group")
    backdoor.keyAwarePermissionSchemeControl.addPermission(onePermissionSchemeId, ProjectPermissions.ADD_COMMENTS, "group")

    val issueKey = createRequest(ADMIN, ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID, Map("reporter" -> ADMIN, "summary" -> "summary", "description" -> "description"))

    // Make two comments - external and internal

    login(ASHTON, ASHTON, classOf[AboutPage])
    goToUrl("/browse/" + issueKey)
    var collapsedComment: CollapsedComments = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
    var publicComment: ExpandedExternalComment = collapsedComment.focusComment()
    publicComment.typeComment(EXT_COM)
    // The submit returns a fresh collapsed-comment object, and it is reassigned so the next focus
    // acts on the current page state.
    collapsedComment = publicComment.submit()

    var internalComment: ExpandedInternalComment = collapsedComment.focusComment().switchToInternal()
    internalComment.typeCommentAndSubmit(INT_COM)

    // Make third, anonymous comment

    product.goTo(classOf[MainPortalPage], ONE_PORTAL_ID.toString)
    val header = product.getPageBinder.bind(classOf[PortalHeader])
    // Logging out here means the following issue visit and comment are made with no signed-in
    // user.
    header.getUserDropdown.clickLogout(ONE_PORTAL_ID.toString)
    goToUrl("/browse/" + issueKey)

    collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
    // The logged-out comment goes through the internal entry point, which is why the portal is
    // expected to hide it.
    var anonymousComment: ExpandedInternalComment = collapsedComment.focusCommentInternal()
    anonymousComment.typeCommentAndSubmit(ANO_COM)

    login(ADMIN, ADMIN, classOf[AboutPage])
    goToUrl("/servicedesk/customer/portal/"+ONE_PORTAL_ID+"/"+issueKey)

    val requestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], ONE_PORTAL_ID.toString, issueKey)
    // Only the external comment may reach the portal activity; the internal and logged-out
    // comments must both be absent.
    requestDetailsPage.activityHasText(EXT_COM) should be(true)
    requestDetailsPage.activityHasText(INT_COM) should be(false)
    requestDetailsPage.activityHasText(ANO_COM) should be(false)

  }
}
