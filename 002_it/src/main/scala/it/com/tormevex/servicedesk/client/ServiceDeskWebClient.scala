package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait ServiceDeskWebClient extends RestSupport with TestConstants {

  /**
   * The form segment is the request type or form id, so ("p", "7") gives
   * "servicedesk/customer/portal/p/create/7".
   */
  val createUrlForm = (portalKey: String, form: String) => s"servicedesk/customer/portal/$portalKey/create/$form"

  /**
    * Attempt to create a service desk request without passing in a valid xsrf token.
    */
  def makeServiceDeskRequestNoXsrfToken(portalKey: String, rtId: String, formFields: Map[String, String]): String =
    // A post without an XSRF token is expected to answer 404 here, and any other status is treated
    // as unexpected.
    form.postFormWithStatus(createUrlForm(portalKey, rtId), formFields, 404)

  /**
    * Create a service desk request passing in an XSRF token
    */
  def makeServiceDeskRequestWithXsrfToken(portalKey: String, rtId: String, formFields: Map[String, String]): String = {
    form.postFormWithXsrf(createUrlForm(portalKey, rtId), formFields)
  }

  def makeServiceDeskRequestWithXsrfTokenStatus(portalKey: String, formId: String, formFields: Map[String, String], status: Int): String = {
    // The caller picks the status to expect even when a token is sent.
    form.postFormWithXsrfStatus(createUrlForm(portalKey, formId), formFields, status)
  }
}
