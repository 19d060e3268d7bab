// Own JSON model (spray-json): a request type's workflow statuses with the names customers see.
package it.com.tormevex.servicedesk.json.models

import spray.json._

case class WorkflowStatusesResponse(statuses: List[RequestStatusMapping])

object WorkflowStatusesResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[WorkflowStatusesResponse] = jsonFormat1(WorkflowStatusesResponse.apply)
}
