/*
 * Runs the customer login tests with the portal in hash mode, placing each path after
 * "servicedesk/customer#". A localStorage flag is set to 'true' before each test and back to
 * 'false' after it.
 */
package it.com.tormevex.servicedesk.acceptance

import org.junit._

class TestCustomerLoginHashState extends TestCustomerLogin {

  @Before
  def setToRunInHashMode(): Unit = {
    //have to be on the same domain to set this correctly
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/secure/AboutPage.jspa")
    product.getTester.getDriver.executeScript("localStorage.setItem('cv-hash-mode', 'true')")
  }

  @After
  def removeRunInHashMode(): Unit = {
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/secure/AboutPage.jspa")
    product.getTester.getDriver.executeScript("localStorage.setItem('cv-hash-mode', 'false')")
  }

  override def goToUrl(frag:String) = {
    val url = product.getProductInstance.getBaseUrl + "/servicedesk/customer#" + frag
    product.getTester.gotoUrl(url)
  }

  override def verifyUrl(frag:String) = {
    // Retries until the URL ends with the hash fragment, since client-side redirects can finish
    // after navigation returns.
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith("servicedesk/customer#" + frag)
  }
}
