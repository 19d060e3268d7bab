// Product test framework (own code): the customer portal model of one portal, with the announcement it shows, and the help centre announcement model.
package com.atlassian.servicedesk.webtest.json.models

import spray.json.DefaultJsonProtocol

case class PortalModelAnnouncement(header: String, headerWiki: String, message: String, messageWiki: String,
                                   canEditAnnouncement: Boolean, portalId: Option[Long])

case class PortalModel(announcement: PortalModelAnnouncement)

case class PortalModelResponse(portal: Option[PortalModel])

case class AnnouncementModelResponse(announcement: Option[PortalModelAnnouncement])

object PortalModelResponse extends DefaultJsonProtocol {
  implicit val announcementJson = jsonFormat6(PortalModelAnnouncement)
  implicit val portalJson = jsonFormat1(PortalModel)
  implicit val json = jsonFormat1(PortalModelResponse.apply)
}

object AnnouncementModelResponse extends DefaultJsonProtocol {
  import PortalModelResponse.announcementJson
  implicit val json = jsonFormat1(AnnouncementModelResponse.apply)
}
