/*
 * Browser test that opens the request security settings page for the KUDOS_KEY project, using the
 * restored migrated test data these mixins supply, and checks that the public access link is
 * missing.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.settings.RequestSecuritySettingsPage
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}

class TestRequestSecuritySettingsPreABP extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with EnabledKudosMigratedTestData
  with ServiceDeskDataRestore {

  test("Do not show up the link to how to configure global sign up because we don't have that feature in pre ABP", RenaissanceTag) {
    // The two parts of the PatriciaUser pair serve as the credentials, and the page class tells
    // login which page object to return.
    val settingsPage = login(PatriciaUser._1, PatriciaUser._2, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
    rest.asAdmin

    // The test fails if the public access link element is present on the page.
    settingsPage.getAccessPublicLink.isPresent should be(false)
  }
}
