/*
 * Case classes mirror the login and forgot-password model JSON, and the companion's spray-json
 * formats write a ModelsResponse by nesting the Google Apps and Atlassian ID formats inside the
 * login and forgot-password ones.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json._

// Customer REST models

case class ModelsRequest(models: List[String], options: Map[String, spray.json.JsValue])
case class AtlassianIdLoginResponse(tenant: Option[String], remoteUrl: Option[String], enabled: Boolean)
case class ForgotPasswordResponse(resetSupported: Boolean,
                                  resetUrl: String,
                                  atlassianId: AtlassianIdLoginResponse)

case class GAppsLoginResponse(googleAppsDomain: Option[String], enabled: Boolean)
case class LoginResponse(allowCookies: Boolean,
                         externalUserManagement: Boolean,
                         contactAdminLink: String,
                         elevatedSecurityCheckShown: Boolean,
                         loginUrl: String,
                         canReset: Boolean,
                         googleApps: GAppsLoginResponse,
                         sdUserSignUpEnabled: Boolean,
                         abpEnabled: Boolean,
                         atlassianId: AtlassianIdLoginResponse)

case class ModelsResponse(login: Option[LoginResponse], forgotPassword: Option[ForgotPasswordResponse])

object ModelsResponse extends DefaultJsonProtocol {
  /**
   * The nested formats come first because object vals initialize in order, and json3 and json2
   * pick these up implicitly when they are built.
   */
  implicit val json5 = jsonFormat2(GAppsLoginResponse.apply)
  implicit val json4 = jsonFormat3(AtlassianIdLoginResponse.apply)
  implicit val json3 = jsonFormat3(ForgotPasswordResponse.apply)
  implicit val json2 = jsonFormat10(LoginResponse.apply)
  /**
   * Option fields that are None are left out of the written object, and absent fields read back as
   * None.
   */
  implicit val json1 = jsonFormat2(ModelsResponse.apply)
  /**
   * This implicit conversion lets a ModelsResponse be used wherever a JsValue is expected.
   */
  implicit def me2json(obj: ModelsResponse) = obj.toJson(json1)
}
