/*
 * Runs the customer login tests with plain path URLs under servicedesk/customer/ and does not set
 * the hash-mode flag.
 */
package it.com.tormevex.servicedesk.acceptance

class TestCustomerLoginPushState extends TestCustomerLogin {

  override def goToUrl(frag:String) = {
    val url = product.getProductInstance.getBaseUrl + "/servicedesk/customer/" + frag
    product.getTester.gotoUrl(url)
  }

  override def verifyUrl(frag:String) = {
    product.getTester.getDriver.getCurrentUrl shouldEventually endWith("servicedesk/customer/" + frag)
  }

}
