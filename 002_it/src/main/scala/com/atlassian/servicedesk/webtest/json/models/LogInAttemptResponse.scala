// Product test framework (own code): the customer portal's answer to a login attempt.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

case class LogInAttemptResponse(
  loginSucceeded: Boolean,
  loginError: Boolean,
  captchaFailure: Boolean,
  communicationError: Boolean,
  elevatedSecurityCheckShown: Boolean,
  loginFailedByPermissions: Boolean,
  mustUseAtlassianId: Boolean
)

object LogInAttemptResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[LogInAttemptResponse] = jsonFormat7(LogInAttemptResponse.apply)
}
