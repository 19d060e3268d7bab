/*
 * Models a nine-field intro-dialog reply whose companion supplies a spray-json format and an
 * implicit conversion to JsValue.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._
import DefaultJsonProtocol._

case class IntroDialogResponse(
  isAdmin: Boolean,
  projects: List[ProjectResponse],
  requiresAgentPromotion: Boolean,
  isEligibleForPromotion: Boolean,
  isFirstEvaluator: Boolean,
  areAllLicensesUsed: Boolean,
  isLicenseCountExceeded: Boolean,
  isUserDirWritable: Boolean,
  hasValidAgentGroup: Boolean) {
}

object IntroDialogResponse extends DefaultJsonProtocol {
  /**
   * Serialises each field under its parameter name, so the project list needs a JsonFormat for
   * ProjectResponse in scope.
   */
  implicit val json = jsonFormat9(IntroDialogResponse.apply)

  /**
   * Lets an instance be passed wherever a JsValue is expected.
   */
  implicit def me2json(obj: IntroDialogResponse): JsValue = obj.toJson
}
