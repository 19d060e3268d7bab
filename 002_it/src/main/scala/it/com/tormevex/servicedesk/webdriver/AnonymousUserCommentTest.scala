/*
 * Browser-driven test that checks which comments on a request appear in the customer portal's
 * activity. testMethod first lets everyone browse project one and add comments. It then creates a
 * request over REST and, as the project admin, adds a public and an internal comment from the
 * issue page. It logs out through the portal header and submits a third comment with the internal
 * button while anonymous. Finally it logs back in as ADMIN and asserts that only the public text
 * shows on the request details page. The shared tester and baseUrl fields are set inside
 * testMethod before goToUrl uses them.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.servicedesk.issue.CollapsedComments
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal.{MainPortalPage, RequestDetailsPage}
import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.webdriver.pageobjects.WebDriverTester
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AnonymousUserCommentTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport with RestSupport with ServiceDeskWebClient with BasicTestSetup with ServiceDeskTestUtil {

  /**
   * Assigned at the start of testMethod; goToUrl reads both, so it must not run before that
   * assignment.
   */
  var baseUrl: String = _
  var tester: WebDriverTester = _
  val EXT_COM = "public comment"
  val INT_COM = "internal comment"
  val ANO_COM = "anonymous comment"

  test("Anonymous comment can not be displayed in portals with comment buttons") {
    testMethod(true)
  }

  def testMethod(usingButtons: Boolean): Unit = {
    tester = product.getTester
    baseUrl = product.getProductInstance.getBaseUrl

    val onePermissionSchemeId = getPermissionSchemeId(projectOneKey)
    // Granting these to everyone lets the logged-out browser still open the issue and reach the
    // comment buttons later in the test.
    backdoor.permissionSchemes().addEveryonePermission(onePermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS)
    backdoor.permissionSchemes().addEveryonePermission(onePermissionSchemeId, ProjectPermissions.ADD_COMMENTS)

    val issueKey = createRequest(ADMIN, projectOnePortalId, projectOneGetItHelpRequestTypeId,
      Map("reporter" -> ADMIN, "summary" -> "summary", "description" -> "description"))

    login(ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, classOf[AboutPage])

    goToUrl("/browse/"+issueKey)

    var collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    val publicComment = collapsedComment.focusCommentButtons()
    publicComment.typeComment(EXT_COM)
    // submit returns a new CollapsedComments page object; reassigning it makes the next
    // focusCommentButtons act on the current page state.
    collapsedComment = publicComment.submit(publicComment.getExternalSubmitButton)

    val internalComment = collapsedComment.focusCommentButtons()
    internalComment.typeCommentAndSubmit(INT_COM, internalComment.getInternalSubmitButton)

    product.goTo(classOf[MainPortalPage], projectOnePortalId.toString)

    val header = product.getPageBinder.bind(classOf[PortalHeader])
    header.getUserDropdown.clickLogout(projectOnePortalId.toString)

    goToUrl("/browse/"+issueKey)
    collapsedComment = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    val anonymousComment = collapsedComment.focusCommentButtons()
    // The anonymous comment is sent through the internal submit button, and the last assertion
    // expects its text to be absent from the portal.
    anonymousComment.typeCommentAndSubmit(ANO_COM, anonymousComment.getInternalSubmitButton)

    login(ADMIN, ADMIN, classOf[AboutPage])

    goToUrl("/servicedesk/customer/portal/" + projectOnePortalId + "/" + issueKey)
    val requestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], projectOnePortalId.toString, issueKey)

    requestDetailsPage.activityHasText(EXT_COM) should be (true)
    requestDetailsPage.activityHasText(INT_COM) should be (false)
    requestDetailsPage.activityHasText(ANO_COM) should be (false)
  }

  /**
   * Plain concatenation with no separator added, so each path passed in must begin with "/".
   */
  def goToUrl(url: String): Unit = tester.gotoUrl(baseUrl+url)
}
