package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, JsValue, RootJsonFormat, _}

/**
  * A model for creating queues in integration tests.
  * json is the spray JSON format for this model.
  * me2json implicitly converts a request to JSON, so there is no need to pass a json parameter explicitly.
  */
case class QueueSaveRequest(id: Long, name: String, jql: String, columns: List[String])

object QueueSaveRequest extends DefaultJsonProtocol {
  /**
   * JSON keys come from the case class parameter names, so renaming a field changes the serialized
   * keys.
   */
  implicit val json: RootJsonFormat[QueueSaveRequest] = jsonFormat4(QueueSaveRequest.apply)
  implicit def me2json(obj: QueueSaveRequest): JsValue = obj.toJson
}
