/*
 * Runs the inherited customer-login tests with hash-style portal URLs, so frag login becomes
 * base/servicedesk/customer#login, switching the cv-hash-mode localStorage flag on before each
 * test and off after.
 */
package it.com.tormevex.servicedesk.webdriver

class TestCustomerLoginAbpHashState extends TestCustomerLoginAbp {

  override def goToUrl(frag: String): Unit = {
    val url = s"${product.getProductInstance.getBaseUrl}/servicedesk/customer#${frag}"
    product.getTester.gotoUrl(url)
  }

  override def verifyUrl(frag: String): Unit = {
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith(s"servicedesk/customer#${frag}")
  }

  override def isInHashState(): Boolean = true

  before {
    product.getTester.getDriver.executeScript("localStorage.setItem('cv-hash-mode', 'true')")
  }
  after {
    // Loads a page on the base URL first, so the reset below writes to that origin's localStorage.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/secure/AboutPage.jspa")
    product.getTester.getDriver.executeScript("localStorage.setItem('cv-hash-mode', 'false')")
  }

}
