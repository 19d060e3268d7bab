/*
 * Browser tests check that disabling the Kudos service desk blocks its customer portal and agent
 * pages, and that a project admin can turn it off and on again. Before each test the Kudos data is
 * set up again and the browser is moved to a blank page. The two access tests disable the desk,
 * then load each page and wait for the "does not exist" error. The toggle test uses the admin
 * page's buttons and waits after each click.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.admin.ProjectAdminPage
import com.atlassian.servicedesk.portal.BlankPage
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.{ErrorPage, PortalErrorPage}
import com.atlassian.scalenium.assertion.TimedAssertions
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{PreRenaissanceTag, ServiceDeskFunSuite}

import scala.util.Try

class TestDisableServiceDesk extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TimedAssertions with RestSupport with TestConstants with ServiceDeskAdminClient with ServiceDeskDataRestore with KudosTestData {

  before {
    setupKudosServiceDesk()
    // navigating to the blank page may fail; it is only a best-effort reset
    Try(blankPage())
  }

  test("customer Portal Pages Of A Disabled ServiceDesk Should Not Be Accessible") {
    val pages = List(
      s"/servicedesk/customer/$KudosPortalKey",
      s"/servicedesk/customer/$KudosPortalKey/create/default005",
      s"/servicedesk/customer/$KudosPortalKey/kudos-1"
    )

    disableKudosServiceDesk()

    product.gotoLoginPage().loginAndGoToHome("admin", "admin")

    pages.foreach{page =>
      withClue(s"Customer view page $page") {
        // The relative path is appended to the instance base URL, so the portal key and the extra
        // path segments come straight from the list.
        driver.navigate().to(s"${product.getProductInstance.getBaseUrl}$page")
        val errorPage = product.getPageBinder.bind(classOf[PortalErrorPage])
        errorPage.getErrorMessageText shouldEventually include("The Service Desk you are trying to view does not exist")
      }
    }
  }

  test("agent Pages Of A Disabled ServiceDesk Should Not Be Accessible", PreRenaissanceTag) {
    product.gotoLoginPage().loginAndGoToHome("patricia", "patricia")

    // The admin page is opened while the desk is still enabled, so its agent links can still be
    // found after the disable call below.
    val serviceDeskAdminPage = product.visit(classOf[ProjectAdminPage], renamedKudosKey)

    disableKudosServiceDesk()

    serviceDeskAdminPage.foreachAgentViewLink{ link =>
      withClue(s"Clicking link ${link.text}") {
        val errorPage: ErrorPage = link.click(classOf[ErrorPage])
        errorPage.getErrorMessageText shouldEventually include("The Service Desk you are trying to view does not exist")
        // Going back returns to the admin page, so the next link is clicked from there and not
        // from the error page.
        driver.navigate().back()
      }
    }
  }

  test("patricia Should Be Able To Enable And Disable ServiceDesks") {
    product.gotoLoginPage().loginAndGoToHome("patricia", "patricia")

    val serviceDeskAdminPage: ProjectAdminPage = product.visit(classOf[ProjectAdminPage], renamedKudosKey)

    withClue("Service desk disable -> enable") {
      serviceDeskAdminPage.clickDisableServiceDesk()

      // Waiting for the disabled state before clicking enable keeps the second click from running
      // against a page that has not updated yet.
      serviceDeskAdminPage.isServiceDeskEnabled shouldEventually be(false)

      serviceDeskAdminPage.clickEnableServiceDesk()

      serviceDeskAdminPage.isServiceDeskEnabled shouldEventually be(true)
    }
  }

  private def blankPage() {
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }
}
