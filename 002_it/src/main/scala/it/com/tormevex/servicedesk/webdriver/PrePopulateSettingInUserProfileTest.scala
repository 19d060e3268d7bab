/*
 * Checks through the browser that toggling the pre-populate comment setting on the current user's
 * profile page survives a page reload. Each test runs with a fresh service desk and admin user and
 * with the pre-populated comment feature flag enabled, and the flag is reset afterwards.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.profile.CurrentUserProfilePage
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.util.DefaultTestData.ADMIN
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator.aServiceDeskWithAdminUser
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PrePopulateSettingInUserProfileTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport  with TestSetupSupport {
  before {
    createData(aServiceDeskWithAdminUser)
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.PRE_POPULATED_COMMENT)
  }

  after{
    // Resetting rather than disabling the flag returns it to its default state for later tests.
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.PRE_POPULATED_COMMENT)
  }
  test("External comment will be prepopulated when prepopulated comment feature flag is on with comment buttons") {
      val currentUserProfilePage: CurrentUserProfilePage = loginToCurrentUserProfileAs((ADMIN, ADMIN))
      // The starting value is read rather than assumed, so the test works whichever way the
      // setting begins.
      val originalSetting = currentUserProfilePage.getCurrentPrePopulateCommentSetting
      currentUserProfilePage.togglePrePopulateCommentSetting()
      // Because of the reload, the final read shows the setting after it was saved, not just the
      // on-page state.
      driver.navigate().refresh()
      currentUserProfilePage.getCurrentPrePopulateCommentSetting should not be originalSetting
  }
}
