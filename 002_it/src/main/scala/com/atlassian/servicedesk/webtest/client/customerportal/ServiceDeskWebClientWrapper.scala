// Product test framework (own code): the portal client as a plain class for Java callers.
package com.atlassian.servicedesk.webtest.client.customerportal

import java.net.URL

import com.atlassian.servicedesk.webtest.json.models.LogInAttemptResponse

import scala.collection.JavaConverters._

/**
 * baseUrl is fixed at construction and exposed as the implicit instanceBaseUrl that the inherited
 * calls read.
 */
class ServiceDeskWebClientWrapper(baseUrl: URL) extends ServiceDeskWebClient {
  override implicit val instanceBaseUrl: URL = baseUrl

  def createRequestJava(user: String, portalId: Int, requestTypeId: Int, formFields: java.util.Map[String, String]): String =
    // asScala wraps the Java map and toMap builds an immutable Scala map from it, which is then
    // passed to the Int overload of createRequest.
    createRequest(user, portalId, requestTypeId, formFields.asScala.toMap)

  def createRequestJava(user: String, portalId: java.lang.Long, requestTypeId: Int, formFields: java.util.Map[String, String]): String =
    // intValue keeps only the low 32 bits, so a portal id above Int.MaxValue wraps: 2147483648L
    // becomes -2147483648.
    createRequestJava(user, portalId.intValue, requestTypeId, formFields)

  def createRequestJava(user: String, portalId: java.lang.Long, requestTypeId: Long, formFields: java.util.Map[String, String]): String =
    // Both ids are narrowed to Int, the portal id by intValue and the request type id by toInt,
    // and the call then goes through the Int overload above.
    createRequestJava(user, portalId.intValue, requestTypeId.toInt, formFields)

  def logIn(portalId: java.lang.Long, username: String, password: String): LogInAttemptResponse =
    // Narrows the portal id with intValue and calls the inherited Int logIn.
    logIn(portalId.intValue, username, password)
}
