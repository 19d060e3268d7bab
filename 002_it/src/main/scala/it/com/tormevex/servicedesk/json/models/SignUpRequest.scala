/*
 * A sign-up payload of email, full name and password that spray-json can read and write.
 */
package it.com.tormevex.servicedesk.json.models

import spray.json.{DefaultJsonProtocol, _}

object SignUpRequest extends DefaultJsonProtocol {
    implicit val json: RootJsonFormat[SignUpRequest] = jsonFormat3(apply)

    /**
     * Implicitly converts a SignUpRequest to JSON wherever a JsValue is expected.
     */
    implicit def me2json(obj: SignUpRequest): JsValue = obj.toJson

}

case class SignUpRequest(email: String, fullname: String, password: String) {

}
