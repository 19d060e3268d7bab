/*
 * Browser test that logs in as admin, enters a valid service desk license on the add-on manager
 * page, then returns home and creates a service desk from the menu. The before block prepares each
 * test and the after block resets the implicit wait to zero, so the 60-second wait set inside the
 * test does not carry over. Because the test is registered with ignore, ScalaTest reports it as
 * ignored and does not run it.
 */
package it.com.tormevex.servicedesk.webdriver

import java.util.concurrent.TimeUnit

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.ServiceDeskMenu
import com.atlassian.servicedesk.admin.license.{Licenses, ManageAddonsPage, UPMRow}
import it.com.tormevex.servicedesk.{PreRenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.scalatest.EmptyJiraTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestKitObjects}

class TestLicensing extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestKitObjects with EmptyJiraTestData with ServiceDeskDataRestore {

  val UPM_URL = "/plugins/servlet/upm/manage/all"
  val ALL_SD_PAGE = "/servicedesk/agent/all"

  before {
    bouncePlugin(false)
    //Disable Welcome to JIRA
    backdoor.plugins.disablePluginModule("com.atlassian.jira.welcome.jira-welcome-plugin:show-whats-new-flag")
    backdoor.plugins.disablePluginModule("com.atlassian.jira.welcome.jira-welcome-plugin:show-welcome-screen-flag")
  }

  after {
    //This call resets the WebDriver's implicit wait.
    driver.manage().timeouts().implicitlyWait(0, TimeUnit.SECONDS)
  }

  ignore("Valid License", PreRenaissanceTag) {
    // Every element lookup in this test now polls for up to 60 seconds before failing.
    driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS)
    //Log in as admin, and go the UPM.
    product.gotoLoginPage().login("admin", "admin", classOf[DashboardPage])
    driver.navigate().to(product.getProductInstance.getBaseUrl + UPM_URL)
    // Raw navigation binds no page object, so the manage add-ons page is bound here before it is
    // used.
    val manageAddonsPage: ManageAddonsPage = product.getPageBinder.bind(classOf[ManageAddonsPage])
    val upmRow: UPMRow = manageAddonsPage.clickSDContainer(product)
    upmRow.enterLicense(product,Licenses.VALID_LICENSE)
    //Force a refresh.
    product.gotoHomePage()
    // The menu is bound only after the home page reloads, so it is read after the license was
    // entered.
    val serviceDeskMenu:ServiceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])
    serviceDeskMenu.open().createServiceDesk()
  }

}
