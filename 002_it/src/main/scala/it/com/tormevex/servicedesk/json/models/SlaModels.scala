// Own JSON models (spray-json) of the SLA REST resources: SLA fields and their values, time metrics, their conditions and consistency.
package it.com.tormevex.servicedesk.json.models

import spray.json._

import scala.language.implicitConversions

/**
 * name is an Option; with None, spray-json's default format leaves the name key out of the written
 * object.
 */
case class SLAFieldRequest(name: Option[String])
case class SLAFieldResponse(id: Long, name: String)
case class SLAFieldsResponse(fields: List[SLAFieldResponse])

/**
 * A reading fails if either field is missing.
 */
case class MetricDurationResponse(elapsedTime: Long, isOngoing: Boolean)
/**
 * metricName may be absent or null, giving None; durations must be present, even if empty.
 */
case class MetricValueResponse(customFieldId: Long, customFieldName: String, metricName: Option[String],
                               durations: List[MetricDurationResponse])
case class SLAFieldMetricResponse(metricValues: List[MetricValueResponse])
/**
 * slaValue is held as raw JSON, so any shape the server sends is kept unparsed; an absent or null
 * value gives None.
 */
case class SLAValueResponse(customFieldId: Long, customFieldName: String, slaValue: Option[JsValue])
case class FieldSlaResponse(fields: List[SLAValueResponse])

/**
 * Only name is required; customFieldName or customFieldId set to None is left out of the written
 * body.
 */
case class TimeMetricRequest(name: String, customFieldName: Option[String], customFieldId: Option[Long])
case class TimeMetricResponse(id: Long, name: String, customFieldId: Long)

/**
 * Request and response carry the same four strings but are separate types, so each has its own
 * format and only the request converts to a JsValue.
 */
case class MetricConditionRequest(pluginKey: String, factoryKey: String, conditionId: String, conditionType: String)
case class MetricConditionResponse(pluginKey: String, factoryKey: String, conditionId: String, conditionType: String)
/**
 * All three condition lists must be present when reading; a phase with no conditions comes as an
 * empty array.
 */
case class MetricConditionsResponse(start: List[MetricConditionResponse], pause: List[MetricConditionResponse], stop: List[MetricConditionResponse])
/**
 * The ConditionResponse element format is found implicitly through that type's companion.
 */
case class ConditionsResponse(hitConditions: List[ConditionResponse], matchConditions: List[ConditionResponse])
/**
 * Request counterpart of MetricConditionsResponse, written inside MetricRequest and read inside
 * TimeMetricEntry.
 */
case class TimeMetricDefinitionRequest(start: List[MetricConditionRequest], pause: List[MetricConditionRequest], stop: List[MetricConditionRequest])

/**
 * Everything but name is an Option, and None values are left out when writing, so a body can hold
 * only a name.
 */
case class MetricRequest(id: Option[Long], name: String, customFieldId: Option[Long], definition: Option[TimeMetricDefinitionRequest],
                         goals: Option[List[GoalRequest]])
/**
 * Reads a definition with the request condition types but goals with GoalResponse, so both of
 * those formats must be in scope.
 */
case class TimeMetricEntry(id: Long, name: String, customFieldId: Long, definition: Option[TimeMetricDefinitionRequest],
                           goals: Option[List[GoalResponse]])
case class MetricParams(metrics: List[TimeMetricEntry])

/**
 * Reading needs an implicit QueueProgressInfoResponse format, found through that type's companion.
 */
case class SLAConsistencyDataResponse(upToDate: Boolean, updating: Boolean, outdatedIssueCount: Long, totalIssueCount: Long,
                                      queueInfo: QueueProgressInfoResponse)

object SLAFieldRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SLAFieldRequest] = jsonFormat1(SLAFieldRequest.apply)
  /**
   * Implicit conversion to a JsValue body, using the json format above.
   */
  implicit def me2json(obj: SLAFieldRequest): JsValue = obj.toJson
}

object SLAFieldResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SLAFieldResponse] = jsonFormat2(SLAFieldResponse.apply)
}

object SLAFieldsResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SLAFieldsResponse] = jsonFormat1(SLAFieldsResponse.apply)
}

object MetricDurationResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MetricDurationResponse] = jsonFormat2(MetricDurationResponse.apply)
}

object MetricValueResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat4 picks up MetricDurationResponse.json for the durations list from that type's
   * companion.
   */
  implicit val json: RootJsonFormat[MetricValueResponse] = jsonFormat4(MetricValueResponse.apply)
}

object SLAFieldMetricResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[SLAFieldMetricResponse] = jsonFormat1(SLAFieldMetricResponse.apply)
}

object SLAValueResponse extends DefaultJsonProtocol {
  /**
   * spray-json's option format reads a null or missing slaValue as None and writes None by leaving
   * the key out.
   */
  implicit val json: RootJsonFormat[SLAValueResponse] = jsonFormat3(SLAValueResponse.apply)
}

object FieldSlaResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[FieldSlaResponse] = jsonFormat1(FieldSlaResponse.apply)
}

object TimeMetricRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[TimeMetricRequest] = jsonFormat3(TimeMetricRequest.apply)
  implicit def me2json(obj: TimeMetricRequest): JsValue = obj.toJson
}

object TimeMetricResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[TimeMetricResponse] = jsonFormat3(TimeMetricResponse.apply)
}

object MetricConditionRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MetricConditionRequest] = jsonFormat4(MetricConditionRequest.apply)
  implicit def me2json(obj: MetricConditionRequest): JsValue = obj.toJson
}

object MetricConditionResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MetricConditionResponse] = jsonFormat4(MetricConditionResponse.apply)
}

object MetricConditionsResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MetricConditionsResponse] = jsonFormat3(MetricConditionsResponse.apply)
}

object ConditionsResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[ConditionsResponse] = jsonFormat2(ConditionsResponse.apply)
}

object TimeMetricDefinitionRequest extends DefaultJsonProtocol {
  /**
   * Has no me2json, unlike MetricConditionRequest; it is only written and read nested in other
   * models.
   */
  implicit val json: RootJsonFormat[TimeMetricDefinitionRequest] = jsonFormat3(TimeMetricDefinitionRequest.apply)
}

object MetricRequest extends DefaultJsonProtocol {
  /**
   * jsonFormat5 resolves the TimeMetricDefinitionRequest and GoalRequest formats implicitly, so
   * both must exist for this to compile.
   */
  implicit val json: RootJsonFormat[MetricRequest] = jsonFormat5(MetricRequest.apply)
  implicit def me2json(obj: MetricRequest): JsValue = obj.toJson
}

object TimeMetricEntry extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[TimeMetricEntry] = jsonFormat5(TimeMetricEntry.apply)
}

object MetricParams extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MetricParams] = jsonFormat1(MetricParams.apply)
}

object SLAConsistencyDataResponse extends DefaultJsonProtocol {
  /**
   * The nested queueInfo makes this read fail if that object is missing.
   */
  implicit val json: RootJsonFormat[SLAConsistencyDataResponse] = jsonFormat5(SLAConsistencyDataResponse.apply)
}
