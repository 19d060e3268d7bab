/*
 * Signs up customers on a service desk portal by posting a SignUpRequest, serialised with
 * SignUpRequest.me2json, to the path under serviceDeskPortalUrl that ends in /user/signup.
 */
package it.com.tormevex.servicedesk.client.customerportal

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait CustomerWebClient extends RestSupport with TestConstants {

  val customerUrl = (portalId: Int) => s"${serviceDeskPortalUrl(portalId)}"
  val signupUrl = (portalId: Int) => s"${customerUrl(portalId)}/user/signup"

  def signupUser(portalId: Int, email: String, fullName: String, password: String): Unit = {
    rest.postJSONNoContent(signupUrl(portalId), SignUpRequest.me2json(SignUpRequest(email, fullName, password)))
  }

  /**
   * Sends the same body as signupUser but hands statusCode to postJSONWithError, so a caller can
   * name the error status it expects back.
   */
  def signupUserExpectingError(portalId: Int, email: String, fullName: String, password: String, statusCode: Int): Unit = {
    rest.postJSONWithError(signupUrl(portalId), SignUpRequest.me2json(SignUpRequest(email, fullName, password)), statusCode)
  }

  /**
   * As signupUserExpectingError with 400, returning the error collection the portal sends back.
   */
  def signupUserExpectingErrorCollectionResponse(portalId: Int, email: String, fullName: String, password: String): ErrorCollectionResponse =
    rest.postJSONWithError(signupUrl(portalId), SignUpRequest.me2json(SignUpRequest(email, fullName, password)), 400).convertTo[ErrorCollectionResponse]

}
