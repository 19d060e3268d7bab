package it.com.tormevex.servicedesk.rest.notification

import javax.mail.internet.MimeMessage

import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, MailTestData, RestSupport}
import org.apache.commons.lang.StringEscapeUtils

class AbstractNotificationTest
    extends ServiceDeskFunSuite
    with RestSupport
    with MailSupport
    with MailTestData
    with ServiceDeskTestMatcher
    with ServiceDeskTestUtil
    with ServiceDeskWebClient
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData{

  def assertMessage(notificationType: String, message: MimeMessage, subject: String, contentList: String*): Unit = {
    message.getSubject should include(subject)

    val body = getMailContent(message)
    if (notificationType.equals(HTML_TYPE)) {
      body should include("<html")
      contentList.foreach(content => {
        // HTML bodies carry entity-escaped text, so the body is unescaped before matching;
        // otherwise expected text containing characters such as & or < would not match.
        StringEscapeUtils.unescapeHtml(body) should include(content)
      })
    } else {
      // A plain-text notification must not contain an html tag, so an HTML mail sent as text fails
      // here.
      body should not include ("<html")
      contentList.foreach(content => {
        body should include(content)
      })
    }
  }

  /**
    * Create an issue in ONE with the test email subject and body as the given reporter.
    */
  def createONEIssue(creator: String): String = {
    createRequest(creator, ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID,
      Map("reporter" -> creator, "summary" -> EMAIL_SUBJECT, "description" -> EMAIL_BODY))
  }

  /**
    * Create an issue and flush the incoming email queue so that received messages is clear.
    */
  def createONEIssue_discardMessages(creator: String): String = {
    val issueKey = createONEIssue(creator = creator)
    // Drops the mails from issue creation so later checks see only the notifications they trigger.
    clearQueueAndMessages
    issueKey
  }

  /**
    * Comment an issue and return matched (comment) notification of the specific recipient.
    */
  def createCommentNotification(issueKey: String, byUser: String = ADMIN): List[MimeMessage] = {
    commentIssue(issueKey, EMAIL_COMMENT_BODY, byUser)
    // The queue is flushed first so the comment notification is sent before waiting for it.
    flushQueue
    mailService.waitForIncomingMessage(1)
    // there should be 1 message for comment notification
    getMessagesForEmail(PATRICIA_EMAIL)
  }

}
