/*
 * Backdoor client narrowed to the mail path. flushQueue sends a GET to mail/flushQueue and returns
 * the response body as a string.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

class MailBackdoorControl(env: JIRAEnvironmentData) extends BackdoorControl(env) {
  override def createResource(): WebResource = {
    super.createResource().path("mail")
  }

  def flushQueue(): String = {
    super.get(createResource().path("flushQueue"))
  }
}
