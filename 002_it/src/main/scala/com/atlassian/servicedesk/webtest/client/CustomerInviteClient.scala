// Product test framework (own code): invites customers to a project by their email addresses, on the customers page client's invite URL.
package com.atlassian.servicedesk.webtest.client

import com.sun.jersey.api.client.ClientResponse
import it.com.tormevex.servicedesk.json.models.CustomerInviteResponse
import spray.json._

trait CustomerInviteClient extends it.com.tormevex.servicedesk.client.CustomerPageClient {

  private def payload(emails: List[String], sendEmail: Boolean) =
    JsObject("emails" -> JsArray(emails.map(JsString(_)).toVector), "sendEmail" -> JsBoolean(sendEmail))

  def inviteCustomers(projectKey: String, emails: List[String], sendEmail: Boolean): CustomerInviteResponse =
    rest.postJSON(inviteUrl(projectKey), payload(emails, sendEmail)).convertTo[CustomerInviteResponse]

  def inviteInvalidCustomers(projectKey: String, emails: List[String], sendEmail: Boolean): CustomerInviteResponse =
    rest.postJSONWithError(inviteUrl(projectKey), payload(emails, sendEmail), 400).convertTo[CustomerInviteResponse]

  /** Reads the answer whatever its status, as a mix of valid and invalid addresses may fail in part. */
  def inviteCustomersAndHandleAllSuccess(projectKey: String, emails: List[String], sendEmail: Boolean): CustomerInviteResponse = {
    val response = rest.resource(inviteUrl(projectKey)).accept("application/json").`type`("application/json")
      .post(classOf[ClientResponse], payload(emails, sendEmail).compactPrint)
    response.getEntity(classOf[String]).parseJson.convertTo[CustomerInviteResponse]
  }
}
