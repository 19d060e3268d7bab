/*
 * Turns outgoing mail on or off on a Jira test instance through the mail plugin's REST config
 * resource. Both methods send a PUT with the same JSON shape to the same resource and differ only
 * in the flag value. A 204 reply is swallowed, and any other error status is rethrown to the
 * caller.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.{JIRAEnvironmentData, RestApiClient}
import com.sun.jersey.api.client.UniformInterfaceException
import spray.json.{JsObject, JsString}

case class OutgoingMailBackdoorClient(env: JIRAEnvironmentData) extends RestApiClient[OutgoingMailBackdoorClient](env) {

  /**
   * Rebuilt on every call from the environment's base URL, ending in
   * /rest/jira-mail-plugin/1.0/outgoingMail/config.
   */
  private def outgoingMailConfigResource =
    resourceRoot(env.getBaseUrl.toExternalForm)
      .path("rest")
      .path("jira-mail-plugin")
      .path("1.0")
      .path("outgoingMail")
      .path("config")

  def enable(): Unit = {
    // The flag is sent as the JSON string "true", not a boolean, so the body is
    // {"enabled":"true"}.
    val params = collection.immutable.Map("enabled" -> JsString("true"))
    try {
      outgoingMailConfigResource.`type`("application/json").put(classOf[String], JsObject(params).compactPrint)
    } catch {
      // the PUT answers 204 No Content, which the client reports as an exception
      case e: UniformInterfaceException =>
        if (e.getResponse.getStatus != 204) {
          throw e
        }
    }
  }

  def disable(): Unit = {
    val params = collection.immutable.Map("enabled" -> JsString("false"))
    try {
      outgoingMailConfigResource.`type`("application/json").put(classOf[String], JsObject(params).compactPrint)
    } catch {
      case e: UniformInterfaceException =>
        // Same handling as enable: only 204 counts as success.
        if (e.getResponse.getStatus != 204)
          throw e
    }
  }
}
