// Product test framework (own code): the project's customer portal client plus request creation through the portal form.
package com.atlassian.servicedesk.webtest.client.customerportal

trait ServiceDeskWebClient extends it.com.tormevex.servicedesk.client.customerportal.ServiceDeskWebClient {

  /**
   * Creates a request through the portal's create form as the given user and returns its issue key.
   */
  def createRequest(user: String, portalId: Int, requestTypeId: Int, formFields: Map[String, String]): String = {
    form.as(user)
    getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, formFields))
  }

  /**
   * Creates a request with the summary through the portal's create form as the user and returns its issue key.
   */
  def createRequest(portalId: Int, requestTypeId: Int, user: String, password: String, summary: String): String = {
    form.as(user, password)
    getIssueKeyFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, Map("summary" -> summary)))
  }
}
