/*
 * An acceptance test that uses a browser to create a request through a service desk customer
 * portal. Before each test a project with key "SD" is created, and it is deleted after each test,
 * so every test starts from a fresh project. The test logs in, opens that project's portal and
 * submits an empty form to see the required-field errors. It then submits a valid request and
 * checks the header request count, the details page, and the my-requests list with and without a
 * search filter.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.servicedesk.customer.allreqfilter.AllRequestFilterPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.test.categories.OnDemandAcceptanceTest
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.servicedesk.portal.{BlankPage, CreateRequestPage, MainPortalPage, RequestDetailsPage}

import scala.collection.JavaConverters._

@Category(Array(classOf[OnDemandAcceptanceTest]))
@RunWith(classOf[JUnitRunner])
class ServiceDeskATRequestCreation extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebDriverSupport with TestConstants {

  private def createTestData(): Unit = {
    projectCreationClient.asAdmin()
    projectCreationClient.createSDProject("SD", "Service Desk")
  }

  private def cleanUpTestData(): Unit = {
    backdoor.project.deleteProject("SD")
  }

  before {
    createTestData()
  }

  after {
    cleanUpTestData()
  }

  test("User can create request") {
    login("admin", "admin", classOf[BlankPage])

    val portalId = backdoor.portalDetailsClient.getPortalId("SD")
    val portalPage: MainPortalPage = product.getPageBinder.navigateToAndBind(classOf[MainPortalPage], portalId)
    val originalMyRequestCount = product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount
    val createRequestPage: CreateRequestPage = portalPage.selectRequestType("Get IT help")

    // Submitting with both fields empty must return exactly these two field-to-message errors, no
    // more and no fewer.
    createRequestPage.submitExpectingError() should be(Map(
      "summary" -> "Please provide a valid value for field 'What do you need?'",
      "description" -> "Please provide a value for required field 'Why do you need this?'"))

    createRequestPage.typeValueInField("summary", "Summary text")
    createRequestPage.typeValueInField("description", "Description text")
    val requestDetailsPage: RequestDetailsPage = createRequestPage.submit("1")
    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount() should be(originalMyRequestCount + 1)
    requestDetailsPage.getSummaryText() should include("Summary text")

    val myRequestsPage: AllRequestFilterPage = requestDetailsPage.goToMyRequests()
    myRequestsPage.getRequestList().getRequestSummaries.asScala should contain("Summary text")
    // No request summary contains "blah", so the list should then be empty; the empty converted
    // buffer equals Nil under Scala sequence equality.
    myRequestsPage.searchText("blah")
    myRequestsPage.getRequestList().getRequestSummaries.asScala should be(Nil)
  }

}
