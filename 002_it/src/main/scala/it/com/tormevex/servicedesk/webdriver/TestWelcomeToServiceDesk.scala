/*
 * A browser test that logs in as admin and creates the welcome project under the key "DESK"
 * through the service desk menu. A reset step runs first and only acts when the ABP version
 * matcher matches.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.ServiceDeskMenu
import it.com.tormevex.servicedesk.{PreRenaissanceTag, FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import scala.collection.JavaConverters._

class TestWelcomeToServiceDesk extends ServiceDeskFunSuite
  with FailedTestScreenShot
  with ServiceDeskWebDriverSupport
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
{

  val WelcomeProjectKey = "DESK"

  before {
    // When the matcher fails, the whole reset is skipped, so users keep their agent licence group
    // and both projects stay.
    if (getAbpVersionMatcher.matches()) {
      // Every user is removed from the agent licence group, one call per user.
      backdoor.usersAndGroups().getAllUsers().asScala.foreach(u => {
        backdoor.usersAndGroups().removeUserFromGroup(u.getUsername, AGENT_LICENSE_GROUP_NAME)
      })

      backdoor.project().deleteProject(ONE_KEY)
      backdoor.project().deleteProject(KUDOS_KEY)
    }
  }

  abpTest("Test create 'Welcome to Service Desk' project", PreRenaissanceTag) {
    product.gotoLoginPage().loginAndGoToHome("admin", "admin")
    val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])

    //Initial create
    val welcomeOverlay = serviceDeskMenu.open().createWelcomeToServiceDeskProject(WelcomeProjectKey)
    // Dismissing the returned overlay is the test's final step.
    welcomeOverlay.dismiss()
  }
}
