// Product test framework (own code): a project's permission misconfiguration warning and its errors.
package com.atlassian.servicedesk.webtest.json.models

import spray.json.DefaultJsonProtocol

case class MisconfigurationErrorResponse(message: String, permissions: List[String])

object MisconfigurationErrorResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(MisconfigurationErrorResponse.apply)
}

case class MisconfigurationResponse(severity: String, canBeDismissed: Boolean, canBeFixed: Boolean, errors: List[MisconfigurationErrorResponse])

object MisconfigurationResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat4(MisconfigurationResponse.apply)
}
