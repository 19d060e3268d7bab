// Product test framework (own code): the users a participant search found for a request, and whether there were more than it lists.
package com.atlassian.servicedesk.webtest.json.models

import spray.json.DefaultJsonProtocol

case class ParticipantUser(username: String)

object ParticipantUser extends DefaultJsonProtocol {
  implicit val json = jsonFormat1(ParticipantUser.apply)
}

case class ParticipantsSearchResponse(users: List[ParticipantUser], resultExceedsLimit: Boolean)

object ParticipantsSearchResponse extends DefaultJsonProtocol {
  implicit val json = jsonFormat2(ParticipantsSearchResponse.apply)
}
