// Product test framework (own code): the portal settings calls that change a portal's announcement header or message.
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.{PortalAnnouncementChangeRequest, PortalSettingsResponse}
import com.atlassian.servicedesk.webtest.json.models.PortalAnnouncementModels._
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._

/**
 * Sends PUT requests to a project's portal announcement resource, turning the change request into
 * JSON with the implicit formats from PortalAnnouncementModels. The two plain calls parse the
 * answer into a PortalSettingsResponse. The WithError pair pass the expected status code to
 * putJSONWithError and return the raw JSON body.
 */
trait PortalSettingsClient extends RestSupport {

  /**
   * Builds the relative resource path. For project key "ABC" and part "header" it gives
   * rest/servicedesk/1/servicedesk/ABC/settings/portal/announcement/header; the key is inserted
   * exactly as given.
   */
  private def announcementUrl(projectKey: String, part: String) =
    s"rest/servicedesk/1/servicedesk/$projectKey/settings/portal/announcement/$part"

  /**
   * convertTo throws a spray-json deserialization error if the body lacks a required announcement
   * field, so use this only where the call is expected to succeed.
   */
  def updateAnnouncementHeader(projectKey: String, request: PortalAnnouncementChangeRequest): PortalSettingsResponse =
    rest.putJSON(announcementUrl(projectKey, "header"), request.toJson).convertTo[PortalSettingsResponse]

  def updateAnnouncementMessage(projectKey: String, request: PortalAnnouncementChangeRequest): PortalSettingsResponse =
    rest.putJSON(announcementUrl(projectKey, "message"), request.toJson).convertTo[PortalSettingsResponse]

  /**
   * Returns the error body as untyped JSON so the test can check its messages for the status code
   * it expects.
   */
  def updateAnnouncementHeaderWithError(projectKey: String, request: PortalAnnouncementChangeRequest, statusCode: Int): JsValue =
    rest.putJSONWithError(announcementUrl(projectKey, "header"), request.toJson, statusCode)

  def updateAnnouncementMessageWithError(projectKey: String, request: PortalAnnouncementChangeRequest, statusCode: Int): JsValue =
    rest.putJSONWithError(announcementUrl(projectKey, "message"), request.toJson, statusCode)
}
