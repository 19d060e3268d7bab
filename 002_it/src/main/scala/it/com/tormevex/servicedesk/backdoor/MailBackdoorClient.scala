package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

case class MailBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[MailBackdoorClient](env) {
    private def mailResource: WebResource = baseBackDoorResource.path("mail")

  /**
    * Asks the backdoor to flush the mail queue
    *
    * @return the count reported by the backdoor
    */
  def flushQueue(): Int = {
    mailResource.path("flushQueue").get(classOf[Int])
  }

  /**
    * Wipes all email from the queue
    */
  def wipeQueue(): Unit = {mailResource.path("wipeQueue").get(classOf[Int])}

  /**
    * Check if a certain email address will result in a mail loop
    */
  def checkMailLoop(from: String): Boolean = {
    // The address is a URL path segment, not a query parameter.
    val mailLoopDetectionResponse = mailResource.path("detectLoop").path(from).`type`("application/json").get(classOf[String])
    // toBoolean accepts only true or false, ignoring case. Any other body, including a JSON-quoted
    // "true", throws IllegalArgumentException.
    mailLoopDetectionResponse.toBoolean
  }

}
