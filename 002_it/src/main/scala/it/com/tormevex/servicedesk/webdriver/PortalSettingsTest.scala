/*
 * Browser-driven integration tests for a service desk portal's settings page. Before each test,
 * project data is created; an admin then edits fields inline and the tests check the stored
 * values. The announcement test also opens the customer-facing portal page to check that the text
 * shows there, and that clearing it hides the subject, message and icon. Assertions use
 * shouldEventually so a page can finish updating before a check fails.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import com.atlassian.servicedesk.portal.MainPortalPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData._
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PortalSettingsTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {

  /**
   * Set before each test; the announcement test reads the portal id of project ONE_KEY from it.
   */
  var testSetupResponse: IntegrationTestSetupResponse = _

  before {
    // Runs before every test, so each test gets its own setup response.
    testSetupResponse = createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
  }

  val PROJECT_LOGO_FILE = "test-project-logo.png"
  var tempFolder = new TemporaryFolder

  def getTemporaryFolder = tempFolder

  test("Inline Edit Queue And Intro") {
    var portalSettingsPage = loginToPortalSettingsAs(AdminUser)(ONE_KEY)
    portalSettingsPage.setName("Updated name").setIntro("Updated Intro")

    // Reopening the settings page shows whether the edits were saved, not just held in the inline
    // editor.
    portalSettingsPage = goToPortalSettings(ONE_KEY)

    portalSettingsPage.getName shouldEventually be ("Updated name")
    portalSettingsPage.getIntro shouldEventually be("Updated Intro")
  }

  test("Inline Edit Portal Announcement subject and message") {
    var portalSettingsPage = loginToPortalSettingsAs(AdminUser)(ONE_KEY)
    portalSettingsPage.setAnnouncementSubject("This is an announcement :)")
      .setAnnouncementMessage("This is the accompanying message : [link|http://www.example.com]")

    portalSettingsPage.getAnnouncementSubject shouldEventually be("This is an announcement :)")
    // The wiki-style markup [link|url] renders as its label only, so the expected text ends in
    // "link".
    portalSettingsPage.getAnnouncementMessage shouldEventually be("This is the accompanying message : link")

    val projectResponse = testSetupResponse.project(ONE_KEY)
    var portalPage = product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], projectResponse.getPortalId.toString);
    portalPage.isAnnouncementSubjectVisible shouldEventually be (true)
    portalPage.isAnnouncementMessageVisible shouldEventually be (true)

    portalPage.getAnnouncementSubject shouldEventually be("This is an announcement :)")
    portalPage.getAnnouncementMessage shouldEventually be("This is the accompanying message : link")
    portalPage.isAnnouncementIconVisible shouldEventually be(true)

    portalSettingsPage = goToPortalSettings(ONE_KEY)
    // Empty strings clear both fields; the portal page below should then show no subject, message
    // or icon.
    portalSettingsPage.setAnnouncementSubject("").setAnnouncementMessage("")
    portalSettingsPage.getAnnouncementSubject shouldEventually be("")
    portalSettingsPage.getAnnouncementMessage shouldEventually be("")

    portalPage = product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], projectResponse.getPortalId.toString);
    portalPage.isAnnouncementSubjectVisible shouldEventually be (false)
    portalPage.isAnnouncementMessageVisible shouldEventually be (false)
    portalPage.isAnnouncementIconVisible shouldEventually be(false)
  }


}
