/*
 * Browser smoke test: as admin on the kudosKey project admin page, it checks service desk starts
 * disabled, enables it, then opens each agent view link.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.scalenium.assertion.TimedAssertions
import com.atlassian.servicedesk.admin.ProjectAdminPage
import it.com.tormevex.servicedesk.{FailedTestScreenShot, PreRenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ServiceDeskTestData

class TestProjectAdmin extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ServiceDeskTestData
  with TestKitObjects
  with ServiceDeskDataRestore
  with TimedAssertions {

  test("Smoke test project admin", PreRenaissanceTag) {
    val serviceDeskAdminPage = login("admin", "admin", classOf[ProjectAdminPage], kudosKey)

    // The restored data must leave service desk disabled, or the test fails before anything is
    // clicked.
    serviceDeskAdminPage.isServiceDeskEnabled shouldEventually be(false)

    serviceDeskAdminPage.clickEnableServiceDesk()

    // Enabling can be slow, so this check gets an explicit five-minute wait.
    serviceDeskAdminPage.isServiceDeskEnabled.shouldEventually(be(true), "5 minutes")

    serviceDeskAdminPage.foreachAgentViewLink { link =>
      link.click(kudosKey)
      // Going back returns to the admin page, so each following link is clicked from there.
      driver.navigate().back()
    }

  }

}
