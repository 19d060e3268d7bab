/*
 * Tests the SLA field REST endpoint by reading, creating and deleting fields through the shared
 * rest helper and decoding the JSON models. Each WithError variant passes an expected status code
 * and decodes an error collection instead.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait SLAFieldClient extends RestSupport with TestConstants {

  val fieldUrl = "rest/servicedesk/1/sla/field"
  /**
   * Adds the leading slash that fieldUrl lacks, so fieldByIdUrl("42") gives
   * "/rest/servicedesk/1/sla/field/42".
   */
  val fieldByIdUrl = (id: String) => "/" + fieldUrl + "/" + id
  val allUrl = fieldByIdUrl("all")

  def getAllFields(): List[SLAFieldResponse] =
    rest.getJSON(allUrl).convertTo[SLAFieldsResponse].fields

  def createField(name: String): SLAFieldResponse = {
    // Option turns a null name into None.
    val nameOpt = Option(name)
    rest.postJSON(fieldUrl, SLAFieldRequest.me2json(SLAFieldRequest(nameOpt))).convertTo[SLAFieldResponse]
  }

  def createFieldWithError(name: String, statusCode: Int): ErrorCollectionResponse = {
    val nameOpt = Option(name)
    rest.postJSONWithError(fieldUrl, SLAFieldRequest.me2json(SLAFieldRequest(nameOpt)), statusCode).convertTo[ErrorCollectionResponse]
  }

  /**
    * Delete a field.
    *
    * @param id id of the field to delete
    */
  def deleteField(id: Long): Unit =
    rest.deleteJSON(fieldByIdUrl(id.toString))

  def deleteFieldWithError(id: Long, statusCode: Int): ErrorCollectionResponse =
    // The delete also sends a request body whose name is None.
    rest.deleteJSONWithError(fieldByIdUrl(id.toString), SLAFieldRequest.me2json(SLAFieldRequest(None)), statusCode).convertTo[ErrorCollectionResponse]
}
