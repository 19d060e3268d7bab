// Product test framework (own code): updates the help center settings (shared portal name and title).
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.HelpCenterSettingsResponse
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._

trait HelpCenterSettingsResourceClient extends RestSupport with TestConstants {

  def updateHelpCenterSettings(sharedPortalName: String, helpCenterTitle: String): HelpCenterSettingsResponse =
    rest.putJSON(s"${BaseRestUrl}servicedesk/1/helpcenter/settings",
      JsObject("sharedPortalName" -> JsString(sharedPortalName), "helpCenterTitle" -> JsString(helpCenterTitle)))
      .convertTo[HelpCenterSettingsResponse]
}
