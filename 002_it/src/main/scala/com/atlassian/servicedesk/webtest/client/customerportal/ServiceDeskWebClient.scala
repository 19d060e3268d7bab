// Product test framework (own code): the project's customer portal client plus request creation through the portal form.
package com.atlassian.servicedesk.webtest.client.customerportal

import com.atlassian.servicedesk.webtest.json.models.ReqDetailsResponse
import spray.json.JsonParser

trait ServiceDeskWebClient extends it.com.tormevex.servicedesk.client.customerportal.ServiceDeskWebClient {

  /**
   * Creates a request through the portal's create form as the given user and returns its issue key.
   */
  def createRequest(user: String, portalId: Int, requestTypeId: Int, formFields: Map[String, String]): String = {
    form.as(user)
    getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, formFields))
  }

  /**
   * Reads the issue JSON a portal request creation answers into the request details.
   */
  def getReqDetailsResponseFromIssueJson(issueJson: String): ReqDetailsResponse =
    JsonParser(issueJson).convertTo[ReqDetailsResponse]

  /** The same, for callers holding the ids as the test data setup answers them (Long). */
  def createRequest(user: String, portalId: Long, requestTypeId: Long, formFields: Map[String, String]): String =
    createRequest(user, portalId.toInt, requestTypeId.toInt, formFields)

  /**
   * Creates a request with the summary through the portal's create form as the user and returns its issue key.
   */
  def createRequest(portalId: Int, requestTypeId: Int, user: String, password: String, summary: String): String = {
    form.as(user, password)
    getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, Map("summary" -> summary)))
  }
}
