/*
 * Browser tests in which an admin edits a service desk portal's settings, then checks the saved
 * values after reloading the settings page and, for announcements, on the customer portal page.
 * Each test starts from fresh data created in before, and that response supplies project "ONE" and
 * its portal id. after resets the announcement feature flag that the second test turns off. Edits
 * go through chained setters on the settings page, and every check polls with shouldEventually
 * rather than reading the value once.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.MainPortalPage
import com.atlassian.servicedesk.agent.customer.PortalSettingsPage
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PortalSettingsTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with TestSetupSupport {

  val PROJECT_LOGO_FILE = "test-project-logo.png";
  var tempFolder = new TemporaryFolder

  def getTemporaryFolder: TemporaryFolder = tempFolder

  /**
   * Holds the setup data from before for each test and stays null until then, so it is only read
   * inside tests.
   */
  var testSetupResponse: IntegrationTestSetupResponse = _

  before {
    testSetupResponse = createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest())
  }

  after {
    backdoor.darkFeatures.resetForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)
  }

  test("Inline Edit Queue And Intro") {
    var portalSettingsPage = loginToPortalSettingsAs(AdminUser)("ONE")
    portalSettingsPage
      .setName("Updated name")
      .setIntro("Updated Intro")

    // Reopens the settings page so the assertions read stored values rather than the fields that
    // were just typed into.
    portalSettingsPage = goToPortalSettings("ONE")
    portalSettingsPage.getName.shouldEventually(be("Updated name"))
    portalSettingsPage.getIntro.shouldEventually(be("Updated Intro"))
  }

  test("Inline Edit Portal Announcement subject and message when feature flag is disabled") {
    backdoor.darkFeatures.disableForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)

    var portalSettingsPage: PortalSettingsPage = loginToPortalSettingsAs(AdminUser)("ONE")
    portalSettingsPage
      .setAnnouncementSubject("This is an announcement :)")
      .setAnnouncementMessage("This is the accompanying message : [link|http://www.example.com]")

    portalSettingsPage.getAnnouncementSubject.shouldEventually(be ("This is an announcement :)"))
    // The "[link|url]" markup comes back rendered, so only the link text "link" is expected.
    portalSettingsPage.getAnnouncementMessage.shouldEventually(be ("This is the accompanying message : link"))

    val projectResponse = testSetupResponse.project("ONE")
    // Binds to the customer portal using the portal id from the setup response, to check that the
    // announcement shows where customers see it.
    var portalPage = product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], projectResponse.getPortalId.toString)

    portalPage.isAnnouncementSubjectVisible.shouldEventually(be (true))
    portalPage.isAnnouncementMessageVisible.shouldEventually(be (true))
    portalPage.getAnnouncementSubject.shouldEventually(be ("This is an announcement :)"))
    portalPage.getAnnouncementMessage.shouldEventually(be ("This is the accompanying message : link"))
    portalPage.isAnnouncementIconVisible.shouldEventually(be (true))

    portalSettingsPage = goToPortalSettings("ONE")
    // Clearing both fields should remove the announcement, so the portal page must then hide the
    // subject, the message and the icon.
    portalSettingsPage.setAnnouncementSubject("").setAnnouncementMessage("")

    portalSettingsPage.getAnnouncementSubject.shouldEventually(be (""))
    portalSettingsPage.getAnnouncementMessage.shouldEventually(be (""))

    portalPage = product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], projectResponse.getPortalId.toString)

    portalPage.isAnnouncementSubjectVisible.shouldEventually(be (false))
    portalPage.isAnnouncementMessageVisible.shouldEventually(be (false))
    portalPage.isAnnouncementIconVisible.shouldEventually(be (false))
  }
}
