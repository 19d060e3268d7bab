/*
 * Reads and replaces the workflow statuses of one request type through the service desk REST API,
 * sending both calls to one shared path and decoding each reply as WorkflowStatusesResponse.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import spray.json._

trait WorkflowRequestTypeClient extends RestSupport with TestConstants {

  val workflowUrl = (projectKey: String, requestTypeId: Int) =>
    s"/rest/servicedesk/1/servicedesk-data/$projectKey/request-type/$requestTypeId/workflow"

  def getWorkflowStatuses(portalKey: String, requestTypeId: Int): WorkflowStatusesResponse = {
    rest.getJSON(workflowUrl(portalKey, requestTypeId)).convertTo[WorkflowStatusesResponse]
  }

  def postWorkflowStatuses(portalKey: String,
                           requestTypeId: Int,
                           request: JsArray): WorkflowStatusesResponse = {
    // The JsArray body is passed straight to postJSON, and the reply is decoded with the same
    // format as the GET.
    rest.postJSON(workflowUrl(portalKey, requestTypeId), request).convertTo[WorkflowStatusesResponse]
  }

}
