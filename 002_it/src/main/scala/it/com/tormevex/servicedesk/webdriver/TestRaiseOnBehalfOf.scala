/*
 * Browser integration test in which an agent raises portal requests, first for herself and then on
 * behalf of another customer by filling the reporter field. Each check is made twice: on the
 * rendered portal pages and through the backdoor issue API. Every test starts on a blank page, and
 * cleanup returns there.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal._
import com.atlassian.servicedesk.portal.features.PortalHeader
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{ FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore }

import scala.util.Try

class TestRaiseOnBehalfOf extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot with ABPLicenseEnabledData {
  private def blankPage(): Unit = product.getPageBinder.navigateToAndBind(classOf[BlankPage])

  // Wrapped in Try so that a failure while leaving the page during cleanup is swallowed and never
  // replaces the test's own outcome.
  after {
    Try(blankPage())
  }

  /**
   * Reads the request count that the portal header shows for the logged-in user, freshly bound
   * from the current page.
   */
  private def assertMyRequestCount(count: Int) = product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount should be(count)

  abpTest("Agent create request and can change the reporter") {
    blankPage()
    val mainPortalPage: MainPortalPage = login(PATRICIA, PATRICIA, classOf[MainPortalPage], KUDOS_PORTAL_ID.toString)

    val createRequestPage: CreateRequestPage = mainPortalPage.selectRequestType(KUDOS_BIG_TYPE)
    createRequestPage.typeValueInField("summary", "Kudos for ronald")
    createRequestPage.selectRadioById("customfield_100011")
    createRequestPage.typeValueInField("customfield_10000", "ronald")

    val requestDetailsPage: RequestDetailsPage = createRequestPage.submit("1")
    requestDetailsPage.getSummaryText should startWith("Kudos for ronald")

    assertMyRequestCount(1)

    val issue = backdoor.issues().getIssue("KUDOS-1")
    issue.fields.reporter.name should be ("patricia")

    product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], KUDOS_PORTAL_ID.toString)

    // Reuses the earlier mainPortalPage object, which matches the browser again only because the
    // portal was just navigated to and bound.
    val createRequestPageAsRonald: CreateRequestPage = mainPortalPage.selectRequestType(KUDOS_BIG_TYPE)
    createRequestPageAsRonald.typeValueInField("reporter", "ronald")
    createRequestPageAsRonald.typeValueInField("summary", "Kudos for waldo, from ronald")
    createRequestPageAsRonald.selectRadioById("customfield_100011")
    createRequestPageAsRonald.typeValueInField("customfield_10000", "waldo")

    val requestDetailsAsRonaldPage: RequestDetailsPage = createRequestPageAsRonald.submit("2")
    requestDetailsAsRonaldPage.getSummaryText should startWith("Kudos for waldo, from ronald")

    // Still 1, not 2, because this request's reporter is ronald, so it does not count among the
    // agent's own requests.
    assertMyRequestCount(1)

    val issue2 = backdoor.issues().getIssue("KUDOS-2")
    issue2.fields.reporter.name should be ("ronald")
  }
}
