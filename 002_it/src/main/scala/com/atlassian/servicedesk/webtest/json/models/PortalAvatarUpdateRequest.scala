// Product test framework (own code): a new portal logo as an image data URI.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

import scala.language.implicitConversions

case class PortalAvatarUpdateRequest(imageDataUri: String)

object PortalAvatarUpdateRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[PortalAvatarUpdateRequest] = jsonFormat1(PortalAvatarUpdateRequest.apply)
  implicit def me2json(obj: PortalAvatarUpdateRequest): JsValue = obj.toJson
}
