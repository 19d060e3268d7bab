/*
 * Test helper that drives incoming-email scenarios through a backdoor client.
 * executeInIncomingEmailEnv sets up an email channel for a project and request type, stores the
 * project id, support address, setting id and mail server id in mutable fields, runs the callback,
 * then removes the setting. The issue and comment methods read those fields, so they belong inside
 * that callback. Attachment holds file data and serializes it to a JSON object for the client.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.fixtures.{MailTestData, TestKitObjects}
import spray.json.{JsObject, JsString, JsValue}

import scala.util.control.NonFatal

trait EmailTestHelper extends TestKitObjects with MailTestData {
  /**
   * These fields start as 0 or null and get real values only from executeInIncomingEmailEnv.
   */
  private var projectId: Long = _
  var supportEmail: String = _
  var btfSettingId: Long = _
  var btfMailServerId: Long = _

  def executeInIncomingEmailEnv(projectId: Long, requestTypeId: Long)(callback: => Unit) = {
    this.projectId = projectId
    supportEmail = projectId + "@test.test"
    btfSettingId = backdoor.incomingEmailBackdoorClient.setUp(projectId, requestTypeId)
    btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
    // cleanUp sits in finally, so the setting is removed even when the callback throws; a failure
    // in setUp or getMailServerId skips cleanup.
    try {
      callback
    }
    finally {
      backdoor.incomingEmailBackdoorClient.cleanUp(btfSettingId)
    }

  }

  /**
   * The default recipient list is built at each call, so it takes the current supportEmail.
   */
  def createIssueViaEmail(subject: String = EMAIL_SUBJECT, body: String = EMAIL_BODY,
                          from: String = EMAIL_FROM, to: List[String] = List(supportEmail),
                          cc: List[String] = Nil, bcc: List[String] = Nil,
                          attachment: Option[Attachment] = None): JsValue = {
    // Option(body) turns a null body into None; no HTML body is sent.
    backdoor.incomingEmailBackdoorClient.createIssueViaEmail(projectId, btfMailServerId, subject, Option(body), None, from, to, cc, bcc, attachment)
  }

  def createCommentViaEmail(issueKey: String, subject: String = EMAIL_SUBJECT, body: String = EMAIL_COMMENT_BODY_1,
                            from: String = EMAIL_FROM, to: List[String] = List(supportEmail),
                            cc: List[String] = Nil, attachment: Option[Attachment] = None): JsValue = {
    backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(
      projectId = projectId, from = from, cc = cc, subject = subject, body = Option(body), issueHandle = issueKey, emailAccountId = btfMailServerId, attachment = attachment)
  }

  def createIssueViaTextAndHtmlEmail(textBody: Option[String], htmlBody: Option[String], subject: String = EMAIL_SUBJECT,
                                     from: String = EMAIL_FROM, to: List[String] = List(supportEmail),
                                     cc: List[String] = Nil, bcc: List[String] = Nil): JsValue = {
    backdoor.incomingEmailBackdoorClient.createIssueViaEmail(projectId, btfMailServerId, subject, textBody, htmlBody, from, to, cc, bcc)
  }

  def createCommentViaTextAndHtmlEmail(issueKey: String, textBody: Option[String], htmlBody: Option[String], subject: String = EMAIL_SUBJECT,
                                       from: String = EMAIL_FROM, to: List[String] = List(supportEmail),
                                       cc: List[String] = Nil): JsValue = {
    backdoor.incomingEmailBackdoorClient.commentOnIssueViaEmail(
      projectId, from, cc, subject, textBody, htmlBody, issueKey, btfMailServerId)
  }

  /**
   * head throws when issueKey is absent, and the cast fails for a non-string value; either way the
   * JSON is printed before the error is rethrown.
   */
  def getIssueKeyFromIssueJSON(issueJson: JsValue): String = {
    try {
      issueJson.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value
    } catch {
      case NonFatal(e) => {
        println("Provided issue JsValue : " + issueJson.toString())
        throw e
      }
    }
  }

  def buildAttachment(filename: String, contentType: String, contentId: String, content: String): Attachment = {
    new Attachment(filename, contentType, contentId, content)
  }

}

class Attachment(filenamec: String, contentTypec: String, contentIdc: String, contentc: String) {
  var filename = filenamec
  var contentType = contentTypec
  var contentId = contentIdc
  var content = contentc

  /**
   * Reads the fields when called, so later changes to them show up in the output.
   */
  def serialize(): JsObject = {
    new JsObject(Map(
      "filename" -> new JsString(filename),
      "contentType" -> new JsString(contentType),
      "contentId" -> new JsString(contentId),
      "content" -> new JsString(content)))
  }
}
