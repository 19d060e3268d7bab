/*
 * Drives a test backdoor that records SLA threshold events between a start call and a stop call,
 * all under one "listening" REST path. Calls should follow the order start, then optionally fetch,
 * then stop. Event results come back as JSON text and are parsed into SlaThresholdEventsResponse.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.atlassian.servicedesk.webtest.json.models.SlaThresholdEventsResponse
import com.sun.jersey.api.client.WebResource
import spray.json.{JsValue, JsonParser}

class SlaThresholdEventsBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[SlaThresholdEventsBackdoorClient](env) {
  /**
   * Declared as a def, so each call builds a fresh WebResource.
   */
  private def baseResource: WebResource = baseBackDoorResource.path("sla").path("threshold").path("events").path("listening")

  private def startListeningResource: WebResource = baseResource.path("start")

  private def stopListeningResource: WebResource = baseResource.path("stop")

  private def fetchEventsResource: WebResource = baseResource.path("fetchEvents")

  private def invocationTimeResource(issueId: String): WebResource = baseResource
    .path("invocationTime")
    .queryParam("issueId", issueId)

  def startListening: Unit = {
    startListeningResource.post()
  }

  def stopListeningAndFetchCaughtEvents: SlaThresholdEventsResponse = {
    // Stopping also returns the events caught while listening.
    val response = stopListeningResource.`type`("application/json").post(classOf[String])
    jsonify(response).convertTo[SlaThresholdEventsResponse]
  }

  def fetchCaughtEvents: SlaThresholdEventsResponse = {
    // Unlike stop, this GET leaves listening active.
    val response = fetchEventsResource.`type`("application/json").get(classOf[String])
    jsonify(response).convertTo[SlaThresholdEventsResponse]
  }

  def getInvocationTime(issueId: String): Long = {
    // Jersey reads the body straight into a Long, without going through spray-json.
    invocationTimeResource(issueId).`type`("application/json").get(classOf[Long])
  }

  /**
   * Only parses the text, so malformed JSON throws here.
   */
  private def jsonify(response: String): JsValue = {
    import spray.json._
    val responseJSON = JsonParser(response)
    responseJSON
  }
}
