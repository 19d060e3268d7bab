/*
 * Asks the customer models endpoint for the login or forgot-password model of one portal. It
 * builds the JSON payload by hand and decodes the reply as ModelsResponse.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{ModelsRequest, ModelsResponse}
import spray.json.{JsArray, JsObject, JsString, JsNumber}

trait CustomerModelsClient extends RestSupport with TestConstants {

  import it.com.tormevex.servicedesk.json.models.ModelsResponse._

  /**
   * The path is relative, so the rest client resolves it against the instance base URL.
   */
  val modelsUrl = "rest/servicedesk/1/customer/models"

  def getLoginModel(portalId: Long): ModelsResponse = {
    rest.postJSON(
      modelsUrl,
      toPayload(ModelsRequest(models = List("login"), options = Map("portalId" -> JsNumber(portalId))))).convertTo[ModelsResponse]
  }

  def getForgotPasswordModel(portalId: Long): ModelsResponse = {
    rest.postJSON(
      modelsUrl,
      toPayload(ModelsRequest(models = List("forgotPassword"), options = Map("portalId" -> JsNumber(portalId))))).convertTo[ModelsResponse]
  }

  /**
   * For "login" and portal 2 this produces {"models":["login"],"options":{"portalId":2}}. Option
   * values are passed through unchanged.
   */
  private def toPayload = (request:ModelsRequest) => {
    val modelsArray = JsArray(request.models.map { req => JsString(req) })
    val optionsMap = JsObject(request.options)
    new JsObject(Map("models" -> modelsArray, "options" -> optionsMap))
  }

}
