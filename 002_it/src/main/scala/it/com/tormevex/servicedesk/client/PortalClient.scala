/*
 * Reads a portal's request-type groups and the request types in one group over the service desk
 * REST API, building each URL from the portal key and decoding the JSON into response lists.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{GroupResponse, RequestTypeResponse}

trait PortalClient extends RestSupport with TestConstants {

  val groupsUrl = (portalKey: String) =>
    s"rest/servicedesk/1/servicedesk/$portalKey/groups"

  /**
   * Nests under the groups URL, e.g. portal key KUDOS and group 3 give
   * rest/servicedesk/1/servicedesk/KUDOS/groups/3/request-types.
   */
  val requestTypesInGroupUrl = (portalKey: String, groupId: Int) =>
    s"${groupsUrl(portalKey)}/$groupId/request-types"

  def getGroupsForPortal(portalKey: String): List[GroupResponse] = {
    rest.getJSON(groupsUrl(portalKey)).convertTo[List[GroupResponse]]
  }

  def getRequestTypesInGroup(portalKey: String, groupId: Int): List[RequestTypeResponse] = {
    rest.getJSON(requestTypesInGroupUrl(portalKey, groupId)).convertTo[List[RequestTypeResponse]]
  }

}
