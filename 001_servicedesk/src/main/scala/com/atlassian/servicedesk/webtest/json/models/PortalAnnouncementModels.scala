// Product test framework (own code): a portal's announcement change and the portal settings answer that carries it.
package com.atlassian.servicedesk.webtest.json.models

import spray.json.DefaultJsonProtocol

case class PortalAnnouncementChangeRequest(header: Option[String] = None, message: Option[String] = None)

case class AnnouncementResponse(header: String, headerWiki: String, message: String, messageWiki: String,
                                needsTransform: Boolean, portalId: Option[Long])

case class PortalSettingsResponse(announcement: AnnouncementResponse)

object PortalAnnouncementModels extends DefaultJsonProtocol {
  implicit val changeRequestJson = jsonFormat2(PortalAnnouncementChangeRequest)
  implicit val announcementJson = jsonFormat6(AnnouncementResponse)
  implicit val portalSettingsJson = jsonFormat1(PortalSettingsResponse)
}
