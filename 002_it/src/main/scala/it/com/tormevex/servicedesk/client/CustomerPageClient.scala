/*
 * Drives the customers page REST resource in integration tests that mix in this trait. Each method
 * builds a URL from the project key, sends JSON through `rest`, and converts the JSON reply into a
 * response model with spray-json. Success and error variants share a URL. The error variants pass
 * 400 as the expected status and read the reply with the matching model.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import spray.json.{JsArray, JsObject, JsString}

/**
  * Client specifically created to manipulate customer page.
  */
trait CustomerPageClient extends RestSupport with TestConstants {
  val customersPageUrl = (projectKey: String) => s"rest/servicedesk/1/pages/people/customers/$projectKey"
  /**
   * Adds `/invite` to the customers page URL, so "ABC" becomes
   * rest/servicedesk/1/pages/people/customers/ABC/invite.
   */
  val inviteUrl = (portalKey: String) => s"${customersPageUrl(portalKey)}/invite"

  def getCustomersPage(projectKey: String): CustomersPageResponse = {
    rest.getJSON(customersPageUrl(projectKey)).convertTo[CustomersPageResponse]
  }

  def setCustomerAccess(projectKey: String, accessRequest: PortalAccessRequest): CustomersPageResponse = {
    val result = rest.putJSON(customersPageUrl(projectKey), PortalAccessRequest.me2json(accessRequest))
    result.convertTo[CustomersPageResponse]
  }

  def setCustomerAccessWithError(projectKey: String, accessRequest: PortalAccessRequest): ErrorCollectionResponse = {
    // Expects a 400 status, so the body is read as an error collection rather than as a customers
    // page.
    val result = rest.putJSONWithError(customersPageUrl(projectKey), PortalAccessRequest.me2json(accessRequest), 400)
    result.convertTo[ErrorCollectionResponse]
  }

  def inviteCustomers(projectKey: String, emails: List[String]): Option[CustomerInviteResponse] = {
    val result = rest.postJSON(inviteUrl(projectKey), toPayload(emails))
    // The result is always `Some`, because spray-json's `convertTo` throws on a body it cannot
    // read instead of giving `None`.
    Some(result.convertTo[CustomerInviteResponse])
  }

  def inviteInvalidCustomers(projectKey: String, emails: List[String]): Option[CustomerInviteResponse] = {
    // The 400 reply is read as `CustomerInviteResponse`, the same model as a successful invite.
    val result = rest.postJSONWithError(inviteUrl(projectKey), toPayload(emails), 400)
    Some(result.convertTo[CustomerInviteResponse])
  }

  /**
   * Builds `{"emails": [...]}` with the addresses in list order; an empty list gives `{"emails":
   * []}`.
   */
  private def toPayload = (emails: List[String]) => {
    val emailsInArray = JsArray(emails.map(email => JsString(email)))
    JsObject(Map("emails" -> emailsInArray))
  }
}
