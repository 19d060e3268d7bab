// Product test framework (own code): one page of a project's agent search (the agents found and how many match).
package com.atlassian.servicedesk.webtest.json.models

import scala.collection.JavaConverters._
import spray.json._

case class AgentSearchResponse(json: JsObject) {
  def results(): java.util.List[JsValue] = json.fields.get("results").collect { case JsArray(agents) => agents.asJava }.getOrElse(java.util.Collections.emptyList[JsValue]())
  def total(): Int = json.fields.get("total").collect { case JsNumber(total) => total.toInt }.getOrElse(0)
}
