/*
 * Builds REST paths for a request type's fields and wraps each endpoint in a typed helper for
 * integration tests. Every path is composed from fieldsUrl. The visible and hidden list paths then
 * branch into move, update and delete paths. Each helper sends one request through rest from
 * RestSupport and converts the JSON body into response models, except the move helpers, which
 * return Unit.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait RequestTypeFieldClient extends RestSupport with TestConstants {

  /**
   * Base of every other path. For example, rtId 5 gives
   * rest/servicedesk/1/servicedesk/5/request-type-fields, a relative path with no leading slash.
   */
  val fieldsUrl = (rtId: Int) => s"rest/servicedesk/1/servicedesk/$rtId/request-type-fields"

  val fieldUrl = (rtId: Int, fieldId: Int) => s"${fieldsUrl(rtId)}/$fieldId"

  /**
   * Takes a base path instead of an id so the visible and hidden lists can share it. For example,
   * visibleUrl(5) with field 7 gives .../5/request-type-fields/visible/7/move.
   */
  val moveFieldUrl = (baseUrl: String, fieldId: Int) => s"$baseUrl/$fieldId/move"

  val visibleUrl = (rtId: Int) => s"${fieldsUrl(rtId)}/visible"

  val hiddenUrl = (rtId: Int) => s"${fieldsUrl(rtId)}/hidden"

  val dynamicUrl = (rtId: Int) => s"${fieldsUrl(rtId)}/dynamic"

  val unusedUrl = (rtId: Int) => s"${fieldsUrl(rtId)}/unused"

  val moveVisibleUrl = (rtId: Int, fieldId: Int) => moveFieldUrl(visibleUrl(rtId), fieldId)

  val moveHiddenUrl = (rtId: Int, fieldId: Int) => moveFieldUrl(hiddenUrl(rtId), fieldId)

  /**
   * Yields the same path as deleteVisibleUrl; only the HTTP method used by the caller, PUT or
   * DELETE, tells them apart.
   */
  val updateUrl = (rtId: Int, fieldId: Int) => s"${visibleUrl(rtId)}/$fieldId"

  val hideUrl = (rtId: Int, fieldId: Int) => s"${fieldUrl(rtId, fieldId)}/hide"

  val showUrl = (rtId: Int, fieldId: Int) => s"${fieldUrl(rtId, fieldId)}/show"

  val presetUrl = (rtId: Int, fieldId: Int) => s"${fieldUrl(rtId, fieldId)}/preset"

  val deleteVisibleUrl = (rtId: Int, fieldId: Int) => s"${visibleUrl(rtId)}/$fieldId"

  val deleteHiddenUrl = (rtId: Int, fieldId: Int) => s"${hiddenUrl(rtId)}/$fieldId"

  def getVisibleFields(rtId: Int): List[FieldResponse] = {
    rest.getJSON(visibleUrl(rtId)).convertTo[List[FieldResponse]]
  }

  def getHiddenFields(rtId: Int): List[FieldResponse] = {
    rest.getJSON(hiddenUrl(rtId)).convertTo[List[FieldResponse]]
  }

  def getDynamicFields(rtId: Int): List[FieldResponse] = {
    rest.getJSON(dynamicUrl(rtId)).convertTo[List[FieldResponse]]
  }

  def getUnusedFields(rtId: Int): List[FieldResponse] = {
    rest.getJSON(unusedUrl(rtId)).convertTo[List[FieldResponse]]
  }

  /**
   * Keeps only the first element of the pair returned by getJSONOrStatusCode, so the status can be
   * checked without converting any body.
   */
  def getUnusedFieldsStatusCode(rtId: Int): Int = {
    rest.getJSONOrStatusCode(unusedUrl(rtId))._1
  }

  def getPresetValues(rtId: Int, fieldId: Int): List[ValueResponse] = {
    rest.getJSON(presetUrl(rtId, fieldId)).convertTo[List[ValueResponse]]
  }

  def createFields(rtId: Int, fields: List[String]): List[FieldResponse] = {
    // All field strings go in a single FieldSaveRequest, and the response is read as a list of
    // created fields.
    val json = rest.postJSON(fieldsUrl(rtId), FieldSaveRequest(fields))
    json.convertTo[List[FieldResponse]]
  }

  def updateField(rtId: Int, fieldId: Int, label: String, required: String, description: String): FieldResponse = {
    val json = rest.putJSON(updateUrl(rtId, fieldId), FieldUpdateRequest(id = fieldId, label = label, description = description, required = required))
    json.convertTo[FieldResponse]
  }

  def hideField(rtId: Int, fieldId: Int): FieldResponse = {
    // No request body is sent; the path alone selects the hide action.
    val json = rest.putJSON(hideUrl(rtId, fieldId))
    json.convertTo[FieldResponse]
  }

  def showField(rtId: Int, fieldId: Int): FieldResponse = {
    val json = rest.putJSON(showUrl(rtId, fieldId))
    json.convertTo[FieldResponse]
  }

  def updatePresetValue(rtId: Int, fieldId: Int, values: Map[String, List[String]]): List[ValueResponse] = {
    val json = rest.postJSON(presetUrl(rtId, fieldId), ValueRequest(values))
    json.convertTo[List[ValueResponse]]
  }

  def moveVisibleField(rtId: Int, fieldId: Int, position: String, after: Int): Unit = {
    // The reference field is sent as a full field path built by fieldUrl, not as a bare id, and
    // position is passed through unchecked.
    rest.postJSONNoContent(moveVisibleUrl(rtId, fieldId), new ReorderRequest(position, fieldUrl(rtId, after)))
  }

  def moveHiddenField(rtId: Int, fieldId: Int, position: String, after: Int): Unit = {
    rest.postJSONNoContent(moveHiddenUrl(rtId, fieldId), new ReorderRequest(position, fieldUrl(rtId, after)))
  }

  def deleteVisibleField(rtId: Int, fieldId: Int) = {
    // The return type is whatever rest.deleteJSON returns.
    rest.deleteJSON(deleteVisibleUrl(rtId, fieldId))
  }

  def deleteHiddenField(rtId: Int, fieldId: Int) = {
    rest.deleteJSON(deleteHiddenUrl(rtId, fieldId))
  }

}
