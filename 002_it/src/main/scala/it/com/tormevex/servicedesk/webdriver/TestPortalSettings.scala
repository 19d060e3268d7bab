/*
 * Drives the service desk portal settings page in a browser as the admin user and checks that
 * edits persist. The name-and-intro test saves new values, opens the page again and waits for the
 * saved text. The logo test forces two feature flags, copies a classpath image into a temporary
 * folder and uploads it. It then checks that the page's logo URL has changed.
 */
package it.com.tormevex.servicedesk.webdriver

import java.io.File

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.rules.TemporaryFolder

class TestPortalSettings extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {

  val PROJECT_LOGO_FILE = "test-project-logo.png"
  /**
   * Not registered as a JUnit rule, so the logo test creates and deletes it by hand.
   */
  var tempFolder = new TemporaryFolder

  test("Inline Edit Queue And Intro") {
    var portalSettingsPage = loginToPortalSettingsAs(AdminUser, "KUDOS")
    portalSettingsPage.setName("Updated name")
      .setIntro("Updated Intro")

    // Opening the page again makes the checks read saved values rather than the fields just
    // edited.
    portalSettingsPage = goToPortalSettings("KUDOS")
    portalSettingsPage.getName shouldEventually be("Updated name")
    portalSettingsPage.getIntro shouldEventually be("Updated Intro")
  }

  test("Set Logo") {
    // Must run before createFiles and getAvatarFile, because both build paths under getRoot.
    getTemporaryFolder.create()

    try {
      // enable BETTER_LOGO_UPLOADER
      backdoor.sdFeatureControl.forceEnableSDFeature(SDIntegrationTestFeatureFlags.BETTER_LOGO_UPLOADER)
      // disable REMOVE_LOGO_ROUNDNESS
      backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.REMOVE_LOGO_ROUNDNESS)

      createFiles()
      val portalSettingsPage = loginToPortalSettingsAs(AdminUser, "KUDOS")
      // Only a change of URL is asserted, so no expected logo address is needed.
      val initialLogoUrl = portalSettingsPage.getLogoUrl
      portalSettingsPage.setLogo(getAvatarFile(PROJECT_LOGO_FILE))
      portalSettingsPage.getLogoUrl should not be (initialLogoUrl)

      // reset feature flags
      backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.BETTER_LOGO_UPLOADER)
      backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.REMOVE_LOGO_ROUNDNESS)
    } finally {
      // Removes the copied image even when an upload step or assertion throws.
      getTemporaryFolder.delete()
    }
  }

  def getTemporaryFolder: TemporaryFolder = {
    this.tempFolder
  }

  private def createFiles() = {
    val imageStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-project-avatar.png")
    try {
      // Written under PROJECT_LOGO_FILE so getAvatarFile can later find it by that name.
      FileUtils.copyInputStreamToFile(imageStream, new File(getTemporaryFolder.getRoot, PROJECT_LOGO_FILE))
    } finally {
      IOUtils.closeQuietly(imageStream)
    }
  }

  private def getAvatarFile(fileName: String) = {
    // Points to a file that exists only after createFiles has run.
    new File(getTemporaryFolder.getRoot, fileName).getAbsolutePath
  }
}
