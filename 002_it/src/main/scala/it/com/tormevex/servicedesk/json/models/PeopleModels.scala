// Own JSON models (spray-json) of the people pages (customers, collaborators) and the user pickers.
package it.com.tormevex.servicedesk.json.models

import spray.json._

import scala.language.implicitConversions

/**
 * The companion's me2json lets this be passed wherever a JsValue is expected, such as a request
 * body.
 */
case class PortalAccessRequest(openAccess: Boolean, publicSignup: Boolean)
/**
 * customerResults is an Option, so a page without that field still reads, with None.
 */
case class CustomersPageResponse(openAccess: Boolean, publicSignup: Boolean, customerResults: Option[CustomerResultsResponse])
/**
 * Both lists are required when reading; a response that has no invites still needs two empty
 * arrays.
 */
case class CustomerInviteResponse(successInvites: List[String], failedInvites: List[String])

case class CollaboratorResponse(name: String, displayName: String, email: String)
case class CollaboratorsPageResponse(collaborators: List[CollaboratorResponse])

case class SDUserPickerResponse(name: String, displayName: String, emailAddress: String, agent: Boolean)
case class PickerServiceDeskUserValue(id: String, displayName: String, emailAddress: String)

object PortalAccessRequest extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[PortalAccessRequest] = jsonFormat2(PortalAccessRequest.apply)
  /**
   * Implicit conversion through the json format above, which is declared first so it is set when
   * the conversion runs.
   */
  implicit def me2json(obj: PortalAccessRequest): JsValue = obj.toJson
}

object CustomersPageResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat3 also needs an implicit format for CustomerResultsResponse, which the compiler
   * looks up through that type's companion.
   */
  implicit val json: RootJsonFormat[CustomersPageResponse] = jsonFormat3(CustomersPageResponse.apply)
}

object CustomerInviteResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[CustomerInviteResponse] = jsonFormat2(CustomerInviteResponse.apply)
}

object CollaboratorResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[CollaboratorResponse] = jsonFormat3(CollaboratorResponse.apply)
}

object CollaboratorsPageResponse extends DefaultJsonProtocol {
  /**
   * The element format comes from CollaboratorResponse's companion, so both formats must stay
   * implicit.
   */
  implicit val json: RootJsonFormat[CollaboratorsPageResponse] = jsonFormat1(CollaboratorsPageResponse.apply)
}

object SDUserPickerResponse extends DefaultJsonProtocol {
  /**
   * All four fields are required; a missing agent flag fails the read instead of defaulting to
   * false.
   */
  implicit val json: RootJsonFormat[SDUserPickerResponse] = jsonFormat4(SDUserPickerResponse.apply)
}

object PickerServiceDeskUserValue extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[PickerServiceDeskUserValue] = jsonFormat3(PickerServiceDeskUserValue.apply)
}
