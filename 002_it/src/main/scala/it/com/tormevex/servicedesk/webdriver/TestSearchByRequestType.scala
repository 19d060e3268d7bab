/*
 * An end-to-end browser test that creates two customer requests over REST and then searches for
 * them in the issue navigator with several JQL clauses on 'Customer Request Type'. Each search
 * must find the quick request and show its summary. The site-wide feature flag is switched on
 * before the searches and off before the last one, so the final query runs with it disabled.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.DashboardPage
import com.atlassian.servicedesk.portal.BlankPage
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.{ExpectedConditions, WebDriverWait}

class TestSearchByRequestType extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
  with ServiceDeskWebClient {

  /**
   * Site-wide dark feature key that the test toggles: on at the start, off before the last search.
   */
  val REQUEST_TYPE_SEARCH_ADVANCE = "sd.request.type.search.advance.enabled";

  /**
   * Loads a blank page and logs in again on every call, so each query starts without relying on
   * the page left by the previous search.
   */
  private def testSearchRequestType(jql: String, requestKey: String, requestSummary: String): Unit = {
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    login("admin", "admin", classOf[DashboardPage])
    val searchPage = product.goToIssueNavigator.switchToAdvanced.enterQuery(jql).submit
    // Results are read only after the layout switcher items are gone, so selecting the issue does
    // not race the page still loading.
    waitForAUIButtonResources()
    searchPage.getResults.loaded
    searchPage.getResults.selectIssue(requestKey).getSummary should be(requestSummary)
  }

  def waitForAUIButtonResources(): Unit = {
    val LAYOUT_OPTIONS_FOR_AUI_DROPDOWN = ".layout-switcher-item"
    // Polls every 500 ms for up to 10 seconds until no element matching the selector is visible.
    val wait = new WebDriverWait(driver, 10L, 500L)
    wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(LAYOUT_OPTIONS_FOR_AUI_DROPDOWN)))
  }

  test("Test search issue by Request Type") {
    backdoor.darkFeatures().enableForSite(REQUEST_TYPE_SEARCH_ADVANCE);

    form.asRonald()

    val requestSummary = "Kudos Quick Request"
    val kudosRequestKey = getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_QUICK_REQUEST_TYPE_ID,
      Map("summary" -> requestSummary, "customfield_10001" -> "10000", "customfield_10000" -> "admin")))

    // A second request of another type gives the searches a request that must not be picked; its
    // key is not kept.
    getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Map("summary" -> "Kudos Detailed Request", "customfield_10001" -> "10000", "customfield_10000" -> "admin")))

    //By Portal group/Request type key
    testSearchRequestType(" 'Customer Request Type' = 'kudos/default006'", kudosRequestKey, requestSummary)
    //The same with "IN"
    testSearchRequestType(" 'Customer Request Type' IN ('kudos/default006')", kudosRequestKey, requestSummary)
    //By Request type name
    testSearchRequestType(" 'Customer Request Type' = 'Big Kudos - Quick'", kudosRequestKey, requestSummary)
    //Search Request type name by IN expression
    testSearchRequestType(" 'Customer Request Type' IN ('Big Kudos - Quick')", kudosRequestKey, requestSummary)

    // Both created requests have a type, so both match; only the quick one's key is selected and
    // checked.
    testSearchRequestType(" 'Customer Request Type' IS NOT EMPTY", kudosRequestKey, requestSummary)

    //Now disable feature toggle and check backward compatibility
    backdoor.darkFeatures().disableForSite(REQUEST_TYPE_SEARCH_ADVANCE);
    // Repeats the first query, without the leading space, now with the flag off.
    testSearchRequestType("'Customer Request Type' = 'kudos/default006'", kudosRequestKey, requestSummary)
  }
}
