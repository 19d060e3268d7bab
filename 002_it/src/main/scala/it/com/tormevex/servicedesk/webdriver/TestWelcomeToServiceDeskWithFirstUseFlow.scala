/*
 * Web-driver test of creating the welcome service desk project. When the license version matcher
 * matches, setup removes every user from the agent license group, deletes two projects and enables
 * the first-use-flow dark feature site-wide. The test then logs in as admin and creates the
 * project through the service desk menu.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.ServiceDeskMenu
import it.com.tormevex.servicedesk.{FailedTestScreenShot, PreRenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

import scala.collection.JavaConverters.asScalaBufferConverter

class TestWelcomeToServiceDeskWithFirstUseFlow
  extends ServiceDeskFunSuite
  with FailedTestScreenShot
  with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with ABPLicenseEnabledData {

  val WelcomeProjectKey: String = "DESK"

  before
  {
    // Setup runs only when the matcher matches; otherwise the test starts from the restored data
    // unchanged.
    if(getAbpVersionMatcher.matches()) {
      backdoor.usersAndGroups().getAllUsers.asScala.foreach(u ⇒ backdoor.usersAndGroups().removeUserFromGroup(u.getUsername, AGENT_LICENSE_GROUP_NAME))

      backdoor.project().deleteProject(ONE_KEY)
      backdoor.project().deleteProject(KUDOS_KEY)

      backdoor.darkFeatures().enableForSite(JIRA_FIRST_USE_FLOW)
    }
  }

  after
  {
    // This runs after every test, even when setup skipped enabling the feature.
    backdoor.darkFeatures().disableForSite(JIRA_FIRST_USE_FLOW)
  }

  abpTest("Test create 'Welcome to Service Desk' project", PreRenaissanceTag) {
    product.gotoLoginPage.loginAndGoToHome("admin", "admin")
    val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])
    // The call returns the welcome overlay, which must be dismissed before the test ends.
    val welcomeOverlay = serviceDeskMenu.open().createWelcomeToServiceDeskProject(WelcomeProjectKey)
    welcomeOverlay.dismiss()
  }

}
