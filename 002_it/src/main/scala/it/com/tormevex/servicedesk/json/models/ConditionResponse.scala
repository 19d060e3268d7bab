/*
 * Defines a four-string record with spray-json support, letting any instance be used directly
 * wherever a JsValue is expected.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.language.implicitConversions

object ConditionResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat4 maps the four constructor fields to JSON keys of the same names.
   */
  implicit val json = jsonFormat4(ConditionResponse.apply)
  /**
   * toJson resolves the format above, so this conversion depends on it being defined.
   */
  implicit def me2json(obj: ConditionResponse): JsValue = obj.toJson

}

case class ConditionResponse(pluginKey: String, factoryKey: String, conditionId: String, name: String) {
}
