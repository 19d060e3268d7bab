/*
 * Runs the inherited customer-login tests with path-style portal URLs, so frag login becomes
 * base/servicedesk/customer/login; the cv-hash-mode flag is never set here.
 */
package it.com.tormevex.servicedesk.webdriver

class TestCustomerLoginAbpPushState extends TestCustomerLoginAbp {

  override def goToUrl(frag: String): Unit = {
    val url = s"${product.getProductInstance.getBaseUrl}/servicedesk/customer/${frag}"
    product.getTester.gotoUrl(url)
  }

  override def verifyUrl(frag: String): Unit = {
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith(s"servicedesk/customer/${frag}")
  }

  override def isInHashState(): Boolean = false

}
