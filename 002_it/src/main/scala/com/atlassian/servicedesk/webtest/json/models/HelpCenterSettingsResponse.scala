// Product test framework (own code): the help center's shared portal name and title.
package com.atlassian.servicedesk.webtest.json.models

import spray.json.DefaultJsonProtocol

case class HelpCenterSettingsResponse(sharedPortalName: Option[String], helpCenterTitle: Option[String])

object HelpCenterSettingsResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(HelpCenterSettingsResponse.apply)
}
