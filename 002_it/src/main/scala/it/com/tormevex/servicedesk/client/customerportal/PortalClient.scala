/*
 * Walks a portal's request type catalogue in two REST calls: first the groups for a portal key,
 * then the request types inside one group, whose path is the groups path plus the group id.
 */
package it.com.tormevex.servicedesk.client.customerportal

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import spray.json._

trait PortalClient extends RestSupport with TestConstants {

  val groupsUrl = (portalKey: String) => s"rest/servicedesk/1/servicedesk/$portalKey/groups"
  /**
   * For key ABC and group 3 this gives rest/servicedesk/1/servicedesk/ABC/groups/3/request-types.
   */
  val requestTypesInGroupUrl = (portalKey: String, groupId: Int) => s"${groupsUrl(portalKey)}/$groupId/request-types"

  def getGroupsForPortal(portalKey: String): List[GroupResponse] = {
    rest.getJSON(groupsUrl(portalKey)).convertTo[List[GroupResponse]]
  }

  def getRequestTypesInGroup(portalKey: String, groupId: Int): List[RequestTypeResponse] = {
    rest.getJSON(requestTypesInGroupUrl(portalKey, groupId)).convertTo[List[RequestTypeResponse]]
  }
}
