/*
 * Browser tests that log in, add runs of slashes and a query to a request or issue page URL, load
 * that URL from another page, and then bind the page object for the same issue. The before block
 * builds a fresh service desk project for each test and stores the portal id, project key and
 * first issue key in the fields used by both tests.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.ViewIssue
import com.atlassian.servicedesk.portal.RequestDetailsPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class NormalizeUrlServiceDeskTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {

  var projectKey: String = _
  var issueKey: String = _
  var portalId: String= _

  before {
    val testSetup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminUser())
    val project = testSetup.getProjectSetupResponses.get(0)
    val requestType = project.getRequestTypeResponses.get(0)
    portalId = project.getPortalId.toString
    projectKey = project.getProjectKey
    // Assumes the first request in the new project is numbered 1.
    issueKey = s"$projectKey-1"
  }

  test("User access to the invalid url with sd key") {
    val invalidCharacter = "///////////?user=admin////////////"
    var requestDetailPage = login("admin", "admin", classOf[RequestDetailsPage], portalId, issueKey)
    val url = requestDetailPage.getUrl
    val invalidUrl = s"$url$invalidCharacter"

    // Leaves the request page first, so the bind below checks the page loaded from the malformed
    // URL.
    requestDetailPage.goToMyRequests()
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl+ invalidUrl)
    // Binding this page object is the test's only check.
    requestDetailPage = product.getPageBinder.bind(classOf[RequestDetailsPage], portalId, issueKey)
  }

  test ("User can access to the invalid url with project key") {
    val invalidCharacter = "///////////?user=admin"
    var issueViewPage = loginToIssueAs(AdminUser)(issueKey)
    // Lowercases the project key in the URL, while the bind below still uses the issue key with
    // the original project key.
    val url = issueViewPage.getUrl.replaceAll(projectKey, projectKey.toLowerCase)
    val invalidUrl = s"$url$invalidCharacter"

    product.goToAdminHomePage()
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl+ invalidUrl)
    issueViewPage = product.getPageBinder.bind(classOf[ViewIssue], issueKey)
  }

}
