/*
 * Drives the service desk smart portal in a browser as user RONALD and checks what it lists
 * against restored test data. The first test searches for request types, opens one, returns to the
 * help center, searches again and falls back to the list of all portals. The second test walks
 * popular portals, recent request types and their portals, then the full portal list. Each
 * navigation call returns the page object the next step acts on, so steps must run in the order
 * written.
 */
package it.com.tormevex.servicedesk.webdriver

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledDataForSmartPortal
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import com.atlassian.servicedesk.portal.SmartPortalPage
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * JUnitRunner lets JUnit tooling run this ScalaTest suite; the mixed-in traits supply the restored
 * licensed data, browser support, login and the names the assertions use.
 */
@RunWith(classOf[JUnitRunner])
class SmartPortalTest extends ServiceDeskFunSuite with ServiceDeskDataRestore with ServiceDeskWebDriverSupport with ABPLicenseEnabledDataForSmartPortal with ServiceDeskTestUtil {

  /**
   * The three expected matches all contain "Kudos" in their names.
   */
  val searchQuery = "kudos"

  test("Smart portal search happy path") {
    val smartPortalPage = login(RONALD, RONALD, classOf[SmartPortalPage])

    val results1 = smartPortalPage.searchFor(searchQuery)
    // Matches are checked by position, so the order in which the portal returns them is part of
    // what this test checks.
    results1.requestTypes.length should be(3)
    val rt1 = results1.requestTypes(0)
    val rt2 = results1.requestTypes(1)
    val rt3 = results1.requestTypes(2)
    rt1.requestTypeName should be("Big Kudos - Detailed")
    rt1.portalName should be(KUDOS_NAME)
    rt2.requestTypeName should be("Big Kudos - Quick")
    rt2.portalName should be(KUDOS_NAME)
    rt3.requestTypeName should be("Kudos")
    rt3.portalName should be(KUDOS_NAME)
    val createRequestPage = smartPortalPage.goToRequestType(1)
    val smartPortalPage2 = createRequestPage.goToHelpCenter()
    smartPortalPage2.searchFor(searchQuery)
    val smartPortalPage3 = createRequestPage.goToHelpCenter()
    smartPortalPage3.searchFor(searchQuery)
    // Opening the fallback list and returning to search first checks that the back link works
    // before the list is reopened.
    smartPortalPage3.clickNoneOfTheseAreWhatIneed()
    smartPortalPage3.clickBackToSearch()

    val allPortalsList = smartPortalPage3.clickNoneOfTheseAreWhatIneed()
    // Both portals are expected in this order, the Kudos portal first and the One portal second.
    allPortalsList.portals.length should be(2)
    allPortalsList.portals(0).name should be(KUDOS_NAME)
    allPortalsList.portals(1).name should be(ONE_NAME)
    smartPortalPage3.goToPortalFromAllPortals(1)
  }

  test("Smart Portal browse happy path") {
    val smartPortalPage = login(RONALD, RONALD, classOf[SmartPortalPage])
    val popularPortals = smartPortalPage.getPopularPortals()
    popularPortals.portals.length should be(2)
    popularPortals.portals(0).name should be(KUDOS_NAME)
    popularPortals.portals(1).name should be(ONE_NAME)
    val portalPage = smartPortalPage.goToPopularPortal(1)
    val smartPortalPage2 = portalPage.goToHelpCenter()
    val recentRequestTypes = smartPortalPage2.getRecentRequestTypes()

    // Exactly two recent request types are expected, one from each portal.
    recentRequestTypes.requestTypes.length should be(2)
    recentRequestTypes.requestTypes(0).requestTypeName should be("Big Kudos - Quick")
    recentRequestTypes.requestTypes(0).portalName should be(KUDOS_NAME)
    recentRequestTypes.requestTypes(1).requestTypeName should be("Get IT help")
    recentRequestTypes.requestTypes(1).portalName should be(ONE_NAME)

    val recentRtCreateRequestPage = smartPortalPage2.goToRecentRequestType(1)
    val smartPortalPage3 = recentRtCreateRequestPage.goToHelpCenter()
    val recentRtPortalPage = smartPortalPage3.goToRecentRequestTypePortal(1)
    val smartPortalPage4 = recentRtPortalPage.goToHelpCenter()

    val allPortalsList = smartPortalPage4.clickBrowseAllPortals()
    allPortalsList.portals.length should be(2)
    allPortalsList.portals(0).name should be(KUDOS_NAME)
    allPortalsList.portals(1).name should be(ONE_NAME)
  }

}
