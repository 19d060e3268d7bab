/*
 * Browser test that logs in as sysadmin, creates a service desk named "Testing 123" from the
 * menu's create dialog, and waits until the resulting queues page reports its chaperone enabled.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.{CreateServiceDeskDialog, ServiceDeskMenu}
import com.atlassian.servicedesk.queues.QueuesPage
import it.com.tormevex.servicedesk.data.restore.ServiceDeskTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit._

class TestChaperone extends ServiceDeskWebDriverSupport with TestKitObjects with ServiceDeskTestData {

  @Test
  def testCreateNewProjectShowsChaperone(): Unit = {
    product.gotoLoginPage().loginAsSysadminAndGoToHome()

    val serviceDeskMenu: ServiceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])
    val createDialog: CreateServiceDeskDialog = serviceDeskMenu.open()
      .createServiceDesk()

    val queuesPage: QueuesPage = createDialog.createNew("Testing 123")
    // Polls the timed condition until it holds and fails the test on timeout, rather than checking
    // once.
    Poller.waitUntilTrue(queuesPage.isChaperoneEnabled())
  }
}
