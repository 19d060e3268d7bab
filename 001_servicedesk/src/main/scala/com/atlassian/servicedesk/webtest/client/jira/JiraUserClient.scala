// Product test framework (own code): changes a user through the server's user resource.
package com.atlassian.servicedesk.webtest.client.jira

import com.atlassian.servicedesk.webtest.json.models.JiraRestUpdateUserRequest
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json.{JsObject, JsString}

trait JiraUserClient extends RestSupport {

  /** Gives the user with the key the request's name, email and display name. */
  def updateUserByKey(userKey: String, request: JiraRestUpdateUserRequest): Unit =
    rest.putJSON(s"rest/api/2/user?key=$userKey", JsObject(
      "name" -> JsString(request.getName),
      "emailAddress" -> JsString(request.getEmailAddress),
      "displayName" -> JsString(request.getDisplayName)))
}
