// Own JSON model (spray-json): a request type's issue type and workflow statuses with the names customers see.
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class WorkflowStatusesResponse(issueTypeId: Long, statuses: List[RequestStatusMapping])

object WorkflowStatusesResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[WorkflowStatusesResponse] = jsonFormat2(WorkflowStatusesResponse.apply)
}
