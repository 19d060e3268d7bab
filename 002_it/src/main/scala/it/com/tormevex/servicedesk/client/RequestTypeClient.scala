/*
 * Wraps the service desk request-type REST endpoints for integration tests. The URL functions
 * build on each other: the per-id, move, groups and help-text paths all start from the portal's
 * request-types path, while the issue-scoped calls use a separate path keyed by issue id. Each
 * method sends JSON through the shared `rest` helper and decodes the reply with spray-json into a
 * model class. The `WithError` variants pass an expected status code and return the raw `JsValue`
 * body instead of a model.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import spray.json.JsValue

trait RequestTypeClient extends RestSupport with TestConstants {

  val requestTypesUrl = (portalKey: String) => s"rest/servicedesk/1/servicedesk/$portalKey/request-types"
  /**
   * `rtId` is a `Long`, so the `Int` ids taken by most methods widen on the call; for example,
   * `requestTypeUrl("SD", 5)` gives "rest/servicedesk/1/servicedesk/SD/request-types/5".
   */
  val requestTypeUrl = (portalKey: String, rtId: Long) => s"${requestTypesUrl(portalKey)}/$rtId"
  val moveRequestTypeUrl = (portalKey: String, rtId: Long) => s"${requestTypeUrl(portalKey, rtId)}/move"
  val groupsForRequestTypeUrl = (portalKey: String, rtId: Long) =>
    s"${requestTypeUrl(portalKey, rtId)}/groups"
  val updateHelpTextUrl = (portalKey: String, rtId: Long) =>
    s"${requestTypeUrl(portalKey, rtId)}/helpText"
  val issueRequestTypeUrl = (issueId: Long) =>
    s"rest/servicedesk/1/servicedesk/request/$issueId/request-types"

  def getRequestTypes(portalKey: String): List[RequestTypeResponse] = {
    rest.getJSON(requestTypesUrl(portalKey)).convertTo[List[RequestTypeResponse]]
  }

  /**
   * Sends -1 as the id, where `updateRequestType` sends the real `rtId`; the reply is decoded as
   * the stored request type.
   */
  def createRequestType(portalKey: String,
                        name: String,
                        requestTypeIcon: Int,
                        issueType: Long,
                        description: String,
                        groups: List[String]): RequestTypeResponse = {
    rest
      .postJSON(
        requestTypesUrl(portalKey),
        RequestTypeSaveRequest.me2json(
          RequestTypeSaveRequest(-1, name, requestTypeIcon, issueType, description, groups)
        )
      )
      .convertTo[RequestTypeResponse]
  }

  /**
   * Uses PUT on the per-id URL and repeats `rtId` inside the body as well as in the path.
   */
  def updateRequestType(portalKey: String,
                        rtId: Int,
                        name: String,
                        requestTypeIcon: Int,
                        issueType: Long,
                        description: String,
                        groups: List[String]): RequestTypeResponse = {
    rest
      .putJSON(
        requestTypeUrl(portalKey, rtId),
        RequestTypeSaveRequest.me2json(
          RequestTypeSaveRequest(rtId, name, requestTypeIcon, issueType, description, groups)
        )
      )
      .convertTo[RequestTypeResponse]
  }

  /**
   * The response of the POST is discarded, so a test sees only whatever `rest.postJSON` itself
   * does on failure.
   */
  def moveRequestType(portalKey: String, rtId: Int, position: String, after: String): Unit = {
    rest.postJSON(
      moveRequestTypeUrl(portalKey, rtId),
      ReorderRequest.me2json(ReorderRequest(position, after))
    )
  }

  def deleteRequestType(portalKey: String, rtId: Int): Unit = {
    rest.deleteJSON(requestTypeUrl(portalKey, rtId))
  }

  /**
   * The expected status goes to the helper, and the error body comes back undecoded for the test
   * to inspect.
   */
  def deleteRequestTypeWithError(portalKey: String, rtId: Int, statusCode: Int): JsValue = {
    rest.deleteJSONWithError(requestTypeUrl(portalKey, rtId), statusCode)
  }

  def getGroupsForRequestType(portalKey: String, rtId: Int): List[GroupResponse] = {
    rest
      .getJSON(groupsForRequestTypeUrl(portalKey, rtId))
      .convertTo[List[GroupResponse]]
  }

  def updateHelpText(portalKey: String, rtId: Long, helpText: String): Unit = {
    rest.putJSON(updateHelpTextUrl(portalKey, rtId),
      UpdateHelpTextRequest.me2json(UpdateHelpTextRequest(helpText)))
  }

  def getRequestTypesApplicableToIssue(issueId: Long): RequestTypeListResponse = {
    rest
      .getJSON(issueRequestTypeUrl(issueId))
      .convertTo[RequestTypeListResponse]
  }

  /**
   * Posts to the same issue URL that `getRequestTypesApplicableToIssue` reads from, and decodes
   * the reply as the issue's customer request view.
   */
  def updateRequestTypes(issueId: Long, requestTypeId: Int): CustomerRequestView = {
    rest
      .postJSON(issueRequestTypeUrl(issueId), UpdateRequestTypeRequest.me2json(UpdateRequestTypeRequest(requestTypeId)))
      .convertTo[CustomerRequestView]
  }

  def updateRequestTypesWithError(issueId: Long, requestTypeId: Int, statusCode: Int): JsValue = {
    rest.postJSONWithError(issueRequestTypeUrl(issueId),
      UpdateRequestTypeRequest.me2json(UpdateRequestTypeRequest(requestTypeId)), statusCode)
  }
}
