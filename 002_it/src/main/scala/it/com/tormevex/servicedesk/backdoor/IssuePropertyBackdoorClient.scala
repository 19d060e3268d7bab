/*
 * Drives the backdoor's issue endpoints for properties, channel, email address source and property
 * keys. Each method builds a path under the inherited base resource and either posts a compact
 * JSON body made with spray-json or carries its arguments as path segments in a GET. The two
 * direct property calls check the status themselves, turning 204 into an empty string, and close
 * the response. The channel and email getters strip double quotes from the reply.
 */
package it.com.tormevex.servicedesk.backdoor

import javax.ws.rs.core.MediaType

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.{ClientResponse, UniformInterfaceException}
import spray.json._

import scala.collection.JavaConverters._

class IssuePropertyBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[MailBackdoorClient](env) {
  def removeIssueProperty(userEmail: String, issueId: Long, propertyName: String): String = {
    val params: Map[String, JsValue] = Map(
      "user" -> JsString(userEmail),
      "issueId" -> JsNumber(issueId),
      "propertyName" -> JsString(propertyName)
    )

    // Asking Jersey for a String returns the reply body as plain text, which is handed back
    // unparsed.
    baseBackDoorResource.path("issue").path("property").path("remove").`type`("application/json").post(classOf[String], JsObject(params).compactPrint)
  }

  def setIssuePropertyDirectly(userEmail: String, issueId: Long, propertyName: String, propertyValue: String): String = {
    val params: Map[String, JsValue] = Map(
      "user" -> JsString(userEmail),
      "issueId" -> JsNumber(issueId),
      "propertyName" -> JsString(propertyName),
      "propertyValue" -> JsString(propertyValue)
    )

    // Requesting ClientResponse rather than String makes Jersey return the response whatever its
    // status, so the checks below decide the result.
    val cr = baseBackDoorResource.path("issue").path("property").path("setdirect").`type`("application/json").post(classOf[ClientResponse], JsObject(params).compactPrint)

    // The finally closes the response on every branch, the throw included, so no connection is
    // left open.
    try
      // Worked cases: 204 gives "", 200 gives the body, and a status such as 500 throws with the
      // status in its message.
      if (cr.getClientResponseStatus == ClientResponse.Status.NO_CONTENT) ""
      else if (cr.getClientResponseStatus != ClientResponse.Status.OK) throw new UniformInterfaceException("Got some bad data returned : " + cr.getStatus, cr)
      else cr.getEntity(classOf[String])
    finally cr.close()
  }

  def getIssuePropertyDirectly(userEmail: String, issueId: Long, propertyName: String): String = {

    // The email, issue id and property name become path segments in that order, and the request
    // has no body.
    val cr = baseBackDoorResource.path("issue").path("property").path("getdirect").path(userEmail).path(issueId.toString).path(propertyName).get(classOf[ClientResponse])

    try
      if (cr.getClientResponseStatus == ClientResponse.Status.NO_CONTENT) ""
      else if (cr.getClientResponseStatus != ClientResponse.Status.OK) throw new UniformInterfaceException("Got some bad data returned : " + cr.getStatus, cr)
      else cr.getEntity(classOf[String])
    finally cr.close()
  }

  def setIssueChannel(userEmail: String, issueId: Long, channel: String): String = {
    val params: Map[String, JsValue] = Map(
      "user" -> JsString(userEmail),
      "issueId" -> JsNumber(issueId),
      "channel" -> JsString(channel)
    )

    baseBackDoorResource.path("issue").path("channel").path("set").`type`("application/json")
      .post(classOf[String], JsObject(params).compactPrint)
  }

  def getIssueChannel(userEmail: String, issueId: Long): String = {
    val channelString = baseBackDoorResource.path("issue").path("channel").path("get").path(userEmail)
      .path(issueId.toString).get(classOf[String])
    // Every double quote is removed, not only the outer pair, so a reply of "abc" in quotes
    // becomes abc.
    channelString.replace("\"", "")
  }

  def setIssueEmailAddressSource(userEmail: String, issueId: Long, emailSource: String): String = {
    val params: Map[String, JsValue] = Map(
      "user" -> JsString(userEmail),
      "issueId" -> JsNumber(issueId),
      "emailAddressSource" -> JsString(emailSource)
    )
    baseBackDoorResource.path("issue").path("email").path("set").`type`("application/json")
      .post(classOf[String], JsObject(params).compactPrint)
  }

  def getIssueEmailAddressSource(userEmail: String, issueId: Long): String = {
    val emailString = baseBackDoorResource.path("issue").path("email").path("get").path(userEmail)
      .path(issueId.toString).get(classOf[String])
    emailString.replace("\"", "")
  }

  def getAllIssuePropertyKeys(userName: String, issueId: Long): List[String] = {
    // The reply is read as JSON into a java.util.List and converted into an immutable Scala List.
    baseBackDoorResource.path("issue")
      .path("keys")
      .path("getall")
      .path(userName)
      .path(issueId.toString)
      .accept(MediaType.APPLICATION_JSON_TYPE)
      .get(classOf[java.util.List[String]]).asScala.toList
  }
}
