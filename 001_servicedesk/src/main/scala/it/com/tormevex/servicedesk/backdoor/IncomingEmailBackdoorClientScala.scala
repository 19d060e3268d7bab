// Own class: the backdoor's Scala incoming email client under the name ServiceDeskBackdoor gives it.
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import spray.json.JsValue

class IncomingEmailBackdoorClientScala(env: JIRAEnvironmentData) extends IncomingEmailBackdoorClient(env) {

  /** Comments on the issue with a plain text mail received through the given mail server. */
  def commentOnIssueViaEmail(projectId: Long, from: String, ccs: List[String], subject: String, body: Option[String],
                             issueKey: String, btfMailServerId: Long): JsValue =
    commentOnIssueViaEmail(projectId, from, ccs, subject, body, None, issueKey, btfMailServerId)
}
