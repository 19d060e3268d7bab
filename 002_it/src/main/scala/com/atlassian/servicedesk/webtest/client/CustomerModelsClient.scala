// Product test framework (own code): the customer portal model calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.{AnnouncementModelResponse, PortalModelResponse}
import spray.json.{JsArray, JsNumber, JsObject, JsString}

trait CustomerModelsClient extends it.com.tormevex.servicedesk.client.CustomerModelsClient {

  /** The customer portal model of one portal, its announcement included. */
  def getPortalModel(portalId: Long): PortalModelResponse =
    rest.postJSON(modelsUrl, JsObject("models" -> JsArray(JsString("portal")), "options" -> JsObject("portalId" -> JsNumber(portalId))))
      .convertTo[PortalModelResponse]

  /** The help centre announcement model. */
  def getAnnouncementModel: AnnouncementModelResponse =
    rest.postJSON(modelsUrl, JsObject("models" -> JsArray(JsString("announcement")), "options" -> JsObject()))
      .convertTo[AnnouncementModelResponse]
}
