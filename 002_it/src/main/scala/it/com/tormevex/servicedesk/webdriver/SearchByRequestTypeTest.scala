/*
 * End-to-end browser test of issue search by customer request type. As a customer it files one
 * request in project one, then runs four advanced JQL queries against the request-type field and
 * checks that each query finds that issue with its summary. Each query logs in as admin again.
 * Before reading results it waits for loading indicators and the layout switcher to disappear.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.BlankPage
import com.atlassian.servicedesk.utils.JiraInsiderPopUp
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.{ExpectedConditions, WebDriverWait}
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class SearchByRequestTypeTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with BasicTestSetup with ServiceDeskWebClient {
  val REQUEST_TYPE_SEARCH_ADVANCE = "sd.request.type.search.advance.enabled"

  test("Test search issue by Request Type") {
    // Enabled for the whole site before the request is created, so all four searches below run
    // with the feature on.
    backdoor.darkFeatures().enableForSite(REQUEST_TYPE_SEARCH_ADVANCE)
    form.as(CUSTOMER_FOR_PROJECT_ONE)

    val requestSummary = "Get It help Request"
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOnePortalId, projectOneGetItHelpRequestTypeId,
      Map("summary" -> requestSummary, "description" -> "help")))

    // The first form names the type by lowercased project key plus slug: key "ABC" gives
    // 'abc/get-it-help'. The later forms use the display name, an IN list, and IS NOT EMPTY.
    testSearchRequestType(s""" 'Customer Request Type' = '${projectOneKey.toLowerCase}/get-it-help'""", kudosRequestKey, requestSummary)
    testSearchRequestType(s""" 'Customer Request Type' = '$GET_IT_HELP_REQUEST_TYPE_NAME'""", kudosRequestKey, requestSummary)
    testSearchRequestType(s""" 'Customer Request Type' IN ('$GET_IT_HELP_REQUEST_TYPE_NAME')""", kudosRequestKey, requestSummary)
    testSearchRequestType(""" 'Customer Request Type' IS NOT EMPTY""", kudosRequestKey, requestSummary)
  }

  private def testSearchRequestType(jql: String, requestKey: String, requestSummary: String): Unit = {
    // Each call starts from a blank page and logs in fresh as admin, so every query begins from
    // the same state.
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    login("admin", "admin", classOf[BlankPage])

    val searchPage = product.goToIssueNavigator()
    searchPage.switchToAdvanced.enterQuery(jql)

    //Wait for the page to finish loading before interacting with it
    waitForPageLoadedCompletely()
    // The pop-up is closed after loading finishes and before submit.
    product.getPageBinder.bind(classOf[JiraInsiderPopUp]).close
    searchPage.submit()
    waitForAUIButtonResources()
    searchPage.getResults.loaded()

    searchPage.getResults.selectIssue(requestKey).getSummary should be(requestSummary)
  }

  /**
    * Waits until no element with the "loading" class is visible.
    */
  def waitForPageLoadedCompletely(): Unit = {
    // Polls every 500 ms for up to 10 seconds and throws a timeout exception if the element is
    // still visible.
    new WebDriverWait(driver, 10, 500).until(ExpectedConditions.invisibilityOfElementLocated(By.className("loading")))
  }

  /**
    * Waits until the AUI dropdown layout options are no longer visible.
    */
  def waitForAUIButtonResources(): Unit = {
    val LAYOUT_OPTIONS_FOR_AUI_DROPDOWN = ".layout-switcher-item"

    new WebDriverWait(driver, 10, 500).until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(LAYOUT_OPTIONS_FOR_AUI_DROPDOWN)))
  }

}
