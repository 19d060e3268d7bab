/*
 * Test helper that prepares an incoming-email setup for one project through the backdoor client,
 * runs a test body inside it and always tears it down. It then creates issues or comments by email
 * through the mail server picked at setup. executeInIncomingEmailEnv must run first, because the
 * send methods read the projectId, supportEmail and btfMailServerId it stores. Attachment carries
 * one file's data and turns it into JSON for those calls.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.fixtures.{MailTestData, TestKitObjects}
import spray.json._

import scala.util.control.NonFatal

trait EmailTestHelper extends TestKitObjects with MailTestData {
  /**
   * These hold defaults (0 or null) until executeInIncomingEmailEnv assigns them, and each later
   * call to it overwrites them.
   */
  private var projectId: Long = _
  var supportEmail: String = _
  var btfSettingId: Long = _
  var btfMailServerId: Long = _

  def executeInIncomingEmailEnv(projectId: Long, requestTypeId: Long)(callback: => Unit): Unit = {
    this.projectId = projectId

    this.supportEmail = s"$projectId@test.test"

    this.btfSettingId = backdoor.incomingEmailBackdoorClientScala.setUp(projectId, requestTypeId)
    this.btfMailServerId = backdoor.incomingEmailBackdoorClientScala.getMailServerId(btfSettingId)

    try {
      callback
    } finally {
      backdoor.incomingEmailBackdoorClientScala.cleanUp(btfSettingId)
    }
  }

  /**
   * The default `to` list is built when the call is made, so it uses the supportEmail current at
   * that time. The body is wrapped with Option, so a null body becomes None, and no HTML body is
   * sent.
   */
  def createIssueViaEmail(subject: String = EMAIL_SUBJECT,
                          body: String = EMAIL_BODY,
                          from: String = EMAIL_FROM,
                          to: List[String] = List(supportEmail),
                          cc: List[String] = Nil,
                          bcc: List[String] = Nil,
                          attachment: Option[Attachment] = None): JsValue = {

    backdoor.incomingEmailBackdoorClientScala.createIssueViaEmail(projectId,
      btfMailServerId,
      subject,
      Option(body),
      None,
      from,
      to,
      cc,
      bcc,
      attachment)
  }

  /**
   * The issue key and mail server are passed by name so that the client's remaining parameters
   * keep their defaults.
   */
  def createCommentViaEmail(issueKey: String,
                            subject: String = EMAIL_SUBJECT,
                            body: String = EMAIL_COMMENT_BODY_1,
                            from: String = EMAIL_FROM,
                            to: List[String] = List(supportEmail),
                            cc: List[String] = Nil,
                            attachment: Option[Attachment] = None): JsValue = {

    // the html body is left to the client's default
    backdoor.incomingEmailBackdoorClientScala.commentOnIssueViaEmail(projectId,
      from,
      cc,
      subject,
      Option(body),
      issueKey = issueKey,
      mailServerId = btfMailServerId,
      attachment = attachment)
  }

  /**
   * Either body may be None, which lets a test send text-only, HTML-only or multipart mail.
   */
  def createIssueViaTextAndHtmlEmail(textBody: Option[String],
                                     htmlBody: Option[String],
                                     subject: String = EMAIL_SUBJECT,
                                     from: String = EMAIL_FROM,
                                     to: List[String] = List(supportEmail),
                                     cc: List[String] = Nil,
                                     bcc: List[String] = Nil):JsValue = {

    backdoor.incomingEmailBackdoorClientScala.createIssueViaEmail(projectId,
      btfMailServerId,
      subject,
      textBody,
      htmlBody,
      from,
      to,
      cc,
      bcc)
  }


  def createCommentViaTextAndHtmlEmail(issueKey: String,
                                       textBody: Option[String],
                                       htmlBody: Option[String],
                                       subject: String = EMAIL_SUBJECT,
                                       from: String = EMAIL_FROM,
                                       to: List[String] = List(supportEmail),
                                       cc: List[String] = Nil):JsValue = {

    backdoor.incomingEmailBackdoorClientScala.commentOnIssueViaEmail(projectId, from, cc, subject, textBody, htmlBody, issueKey, btfMailServerId)
  }

  /**
   * Reads the first "issueKey" field. A missing field fails on head and a non-string value fails
   * the cast. Either error, or any other non-fatal one, prints the JSON and is rethrown.
   */
  def getIssueKeyFromIssueJSON(issueJson: JsValue): String = {
    try {
      issueJson.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value
    } catch {
      case NonFatal(e) =>
        println(s"Provided issue JsValue : ${issueJson.toString()}")
        throw e
    }
  }

  def buildAttachment(filename: String, contentType: String, contentId: String, content: String): Attachment =
    new Attachment(filename, contentType, contentId, content)

}

/**
 * Fields are mutable copies of the constructor arguments.
 */
class Attachment(filenamec: String, contentTypec: String, contentIdc: String, contentc: String) {
  var filename: String = filenamec
  var contentType: String = contentTypec
  var contentId: String = contentIdc
  var content: String = contentc

  /**
   * The four current field values become string members of a JSON object.
   */
  def serialize(): JsObject = {
    JsObject(Map(
      "filename" -> JsString(this.filename),
      "contentType" -> JsString(this.contentType),
      "contentId" -> JsString(this.contentId),
      "content" -> JsString(this.content)
    ))
  }
}
