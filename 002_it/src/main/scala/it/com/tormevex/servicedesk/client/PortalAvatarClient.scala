/*
 * Sends JSON PUT updates of a project's portal avatar through the shared rest client, in a normal
 * form and a form that expects an error status, both aimed at the same project-keyed path.
 */
package it.com.tormevex.servicedesk.client

import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.PortalAvatarUpdateRequest
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json.JsValue
import com.atlassian.servicedesk.webtest.json.models.PortalAvatarUpdateRequest._

trait PortalAvatarClient extends RestSupport with TestConstants {

  /**
   * The path is relative and takes the key as given, so key ABC gives
   * rest/servicedesk/1/servicedesk-data/ABC/avatar.
   */
  def updatePortalAvatarUrl(projectKey: String): String =
    s"rest/servicedesk/1/servicedesk-data/$projectKey/avatar"

  def updatePortalAvatar(request: PortalAvatarUpdateRequest, projectKey: String): JsValue = {
    rest.putJSON(updatePortalAvatarUrl(projectKey), request)
  }

  def updatePortalAvatarWithError(request: PortalAvatarUpdateRequest, projectKey: String, errorCode: Int): JsValue = {
    rest.putJSONWithError(updatePortalAvatarUrl(projectKey), request, errorCode)
  }
}
