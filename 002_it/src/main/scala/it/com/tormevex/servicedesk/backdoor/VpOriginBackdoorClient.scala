/*
 * Calls the backdoor's vporigin endpoints. One sends a JSON check for bulk-editing issues to a
 * request type, and the other reads an id.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import javax.ws.rs.core.MediaType
import spray.json._

class VpOriginBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[VpOriginBackdoorClient](env) {
  def canBulkEditRequestType(issueIds: List[Long], requestTypeId: Long): String = {
    // For example, List(1, 2) and 5 become {"issueIds":[1,2],"requestTypeId":5}.
    val paramMap = Map("issueIds"-> JsArray(issueIds.map(JsNumber(_)).toVector), "requestTypeId" -> JsNumber(requestTypeId))

    // The reply is returned as the raw String body, without parsing.
    baseBackDoorResource.path("vporigin").path("canbulkedit").`type`(MediaType.APPLICATION_JSON_TYPE).post(classOf[String], JsObject(paramMap).compactPrint)
  }

  /**
   * The response body is converted directly to a Long.
   */
  def getVpOriginId(): Long =
    baseBackDoorResource.path("vporigin").path("id").get(classOf[Long])
}
