/*
 * Drives the service desk customer portal in a browser to check request creation end to end.
 * Before each test a fresh project keyed "SD" is created as admin over REST, and after each test
 * it is deleted. The test submits an empty request to check the required-field errors, fills both
 * fields and submits again, then checks the header count, the details page and the search on the
 * my-requests list.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.jira.plugin.issuenav.pageobjects.IssuesPage
import com.atlassian.servicedesk.ServiceDeskMenu
import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.test.categories.OnDemandAcceptanceTest
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.client.GettingStartedClient
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures._

import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
@Category(Array(classOf[OnDemandAcceptanceTest]))
class TestRequestCreation extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with GettingStartedClient with FailedTestScreenShot with TestConstants {

  before {
    createTestData()
  }

  after {
    cleanUpTestData()
  }

  test("User can create request") {
    login("admin", "admin", classOf[IssuesPage])

    val serviceDeskMenu = product.getPageBinder.bind(classOf[ServiceDeskMenu])
    val mainPortalPage = serviceDeskMenu.open().createRequestInOnlyServiceDesk("1")
    val createRequestPage = mainPortalPage.selectRequestType("Get IT help")

    // Map equality means any extra, missing or reworded field error fails the test.
    createRequestPage.submitExpectingError() should be(Map("summary" -> "Please provide a valid value for field 'What do you need?'", "description" -> "Please provide a value for required field 'Why do you need this?'"))
    createRequestPage.typeValueInField("summary", "Summary text")
    createRequestPage.typeValueInField("description", "Description text")

    val requestDetailsPage = createRequestPage.submit("1")

    // One is expected because the project was created fresh before this test.
    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount() should be(1)

    requestDetailsPage.getSummaryText() should include("Summary text")

    val myRequestsPage = requestDetailsPage.goToMyRequests()
    myRequestsPage.getRequestSummaries() should be(List("Summary text"))
    // No summary contains "blah", so the list must then be empty.
    myRequestsPage.search("blah")
    myRequestsPage.getRequestSummaries() should be(Nil)
  }

  private def createTestData(): Unit = {
    rest.asAdmin()
    createSDProject("SD", "Service Desk")
  }

  private def cleanUpTestData() {
    // Removes the project created in createTestData, keyed "SD" in both places.
    backdoor.project.deleteProject("SD")
  }

}
