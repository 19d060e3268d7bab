/*
 * Fixed portal key, portal id and request-type ids, plus four GroupResponse values pairing an id
 * with a name, shared by REST tests.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.json.models.GroupResponse

object GroupsTestData {
  val portalKey = "sd"
  val portalId = 1
  val RT1Id = 5
  val RT2Id = 6

  val gamma = new GroupResponse(3, "Gamma")
  val delta = new GroupResponse(4, "Delta")
  val eta = new GroupResponse(5, "Eta")
  val theta = new GroupResponse(6, "Theta")
}
