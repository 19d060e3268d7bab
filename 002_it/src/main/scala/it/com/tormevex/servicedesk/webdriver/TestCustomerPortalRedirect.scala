/*
 * Browser tests check that old helpdesk URLs and some customer-portal URLs end up at the expected
 * portal address, for anonymous and logged-in users. They cover all four pairings of a hash or
 * push-style start URL with a hash or push-style target. Each test calls runTests, which runs the
 * anonymous checks and then logs in and runs the authenticated ones. Every check goes through
 * assertUrlRedirect, which opens the start URL via goToUri. It then waits for the new URL's path
 * and query to match and for the page-loaded trace event. Hash targets need a localStorage flag,
 * which testWithHashState sets first.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData

import scala.util.Try

class TestCustomerPortalRedirect extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with FailedTestScreenShot with RequestGroupsTestData with TestConstants  with ServiceDeskDataRestore {

  before {
    // Wrapped in Try so that a failed bind of the blank page does not fail the test before it
    // starts.
    Try(product.getPageBinder.navigateToAndBind(classOf[portal.BlankPage]))
  }

  private def testWithHashState(func: () => Unit) = {
    // localStorage belongs to one origin, so the driver is moved onto the product's base URL
    // before the flag is written.
    if (!product.getTester.getDriver.getCurrentUrl.startsWith(product.environmentData().getBaseUrl.toString))
      product.getPageBinder.navigateToAndBind(classOf[portal.BlankPage])

    product.getTester.getDriver.executeScript("window.localStorage.setItem('cv-hash-mode', 'true')")
    func()
  }

  private def runTests(fromHash: Boolean, toHash: Boolean) = {
    // The anonymous checks expect login-page redirects, so they must run before the login in
    // runAuthenticatedRedirects, which lasts for the rest of the test.
    runAnonymousRedirects(fromHash, toHash)
    runAuthenticatedRedirects(fromHash, toHash)
  }

  private def runAnonymousRedirects(fromHash: Boolean = false, toHash: Boolean = false) = {
    /* Nonexistent servicedesk pages */
    // Unless specifically mentioned, the current behaviour for anonymous users is to send them to the login page
    assertUrlRedirect("helpdesk/user/signup", "portal/1/user/signup", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/login", "portal/1/user/login", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/forgotpassword", "portal/1/user/forgotpassword", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/resetpassword?username=testuser&token=111", "portal/1/user/resetpassword?username=testuser&token=111", fromHash, toHash)
    assertUrlRedirect("helpdesk", "portal/1/user/login?destination=portal%2F1", fromHash, toHash)
    assertUrlRedirect("helpdesk/create/default005", "portal/1/user/login?destination=portal%2F1%2Fcreate%2F1", fromHash, toHash)
    assertUrlRedirect("helpdesk/helpdesk-1", "portal/1/user/login?destination=portal%2F1%2FHELPDESK-1", fromHash, toHash)

    /* Real customer-portal pages */
    // This page is the only case where a redirect returns with a hash in the Url when the final Url should have been a push one
    val redirectUri = if(fromHash && toHash) "portal/1/user/login?destination=portal/1/user/requests" else "portal/1/user/login?destination=portal%2F1%2Fuser%2Frequests"
    assertUrlRedirect("portal/1/user/requests", redirectUri, fromHash, toHash)
  }

  private def runAuthenticatedRedirects(fromHash: Boolean = false, toHash: Boolean = false) = {
    login("admin", "admin", classOf[AboutPage])

    /* Nonexistent servicedesk pages */
    assertUrlRedirect("helpdesk", "portal/1", fromHash, toHash)
    assertUrlRedirect("helpdesk/group/1", "portal/1/group/1", fromHash, toHash)
    assertUrlRedirect("helpdesk/create/default005", "portal/1/create/1", fromHash, toHash)
    assertUrlRedirect("helpdesk/my/requests", "user/requests", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/profile", "user/profile", fromHash, toHash)
    assertUrlRedirect("helpdesk/helpdesk-1", "portal/1/HELPDESK-1", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/login?destination=helpdesk", "portal/1", fromHash, toHash)
    assertUrlRedirect("helpdesk/user/login?destination=helpdesk/create/default005", "portal/1", fromHash, toHash)

    /* Real customer-portal pages */
    assertUrlRedirect("portal/1/user/requests?status=all", "user/requests?status=all", fromHash, toHash)
    assertUrlRedirect("portal/1/user/requests?status=all&filter=kudos", "user/requests?status=all&filter=kudos", fromHash, toHash)
    assertUrlRedirect("portal/222222222/user/requests?status=all", "user/requests?status=all", fromHash, toHash)
    assertUrlRedirect("invalidurl", "portals", fromHash, toHash)
  }

  private def assertUrlRedirect(uri: String, redirectUri: String, fromHash: Boolean = false, toHash: Boolean = false) = {
    val tracer = traceContext.checkpoint()

    // Since the redirect to #! url cannot be captured, ensure to leave the beginning url.
    if(fromHash && product.getTester.getDriver.getCurrentUrl.contains("#"))
      product.getPageBinder.navigateToAndBind(classOf[portal.BlankPage])

    // For example, fromHash true, toHash false and uri "helpdesk" give frag "#helpdesk" and
    // redirectFrag "portal/1"; with fromHash false, frag is "/helpdesk".
    val (frag, redirectFrag) = ((if(fromHash) "#" else "/") + uri, if(toHash) "#" + redirectUri else redirectUri)

    val fullFrag = goToUri(frag)

    // Waiting for the URL to leave the requested one keeps the next checks from passing early on
    // the start page.
    convertToTimedQuery(driver.getCurrentUrl).shouldEventually(not be fullFrag)
    // Only the part before '?' is compared, by suffix, so the base URL and host need not be known
    // here.
    convertToTimedQuery(driver.getCurrentUrl.split('?')(0)).shouldEventually(endWith (redirectFrag.split('?')(0)))
    if(driver.getCurrentUrl.split('?').length > 1 || redirectFrag.split('?').length > 1)
      // Query parameters are compared as sets of "key=value" strings, so "status=all&filter=kudos"
      // matches "filter=kudos&status=all"; repeated parameters count once.
      convertToTimedQuery(driver.getCurrentUrl.split('?').drop(1).flatMap(_.split('&')).toSet).shouldEventually(be (redirectFrag.split('?').drop(1).flatMap(_.split('&')).toSet))

    // The checkpoint was taken before navigation, so only a page-loaded event from this redirect
    // satisfies the wait.
    traceContext.waitFor(tracer, "cv.page.loaded")
  }

  private def goToUri(relativeUrl: String) = {
    // relativeUrl already starts with "/" or "#", which picks push or hash routing right after
    // "/servicedesk/customer"; the full URL is returned for the comparison in assertUrlRedirect.
    val url = product.getProductInstance.getBaseUrl + "/servicedesk/customer" + relativeUrl
    product.getTester.gotoUrl(url)
    url
  }

  // All tests are run in push state by default
  test("Push state to Push state redirects") {
    runTests(fromHash = false, toHash = false)
  }

  test("Hash state to Push state redirects") {
    // No hash flag is set here, so hash start URLs are expected to land on push-style targets.
    runTests(fromHash = true, toHash = false)
  }

  test("Push state to Hash state redirects") {
    testWithHashState(() => runTests(fromHash = false, toHash = true))
  }

  test("Hash state to Hash state redirects") {
    testWithHashState(() => runTests(fromHash = true, toHash = true))
  }

}
