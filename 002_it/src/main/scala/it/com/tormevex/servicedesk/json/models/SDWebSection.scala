// Own JSON model (spray-json): a section of actions on the customer request view, with its links.
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class SDWebItem(id: String, label: String, href: Option[String])
case class SDWebSection(id: String, label: Option[String], items: List[SDWebItem])

object SDWebItem extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SDWebItem] = jsonFormat3(SDWebItem.apply)
}

object SDWebSection extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SDWebSection] = jsonFormat3(SDWebSection.apply)
}
