/*
 * Provides helpers for notification integration tests: one checks a captured mail's subject and
 * its HTML or plain-text body against expected fragments, and one creates a request whose summary
 * and description come from the shared mail test data.
 */
package it.com.tormevex.servicedesk.rest.notification

import javax.mail.internet.MimeMessage

import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, MailTestData, RestSupport}
import org.apache.commons.lang.StringEscapeUtils

class NotificationTestUtils extends ServiceDeskFunSuite with RestSupport with MailSupportScala with MailTestData with ServiceDeskTestMatcher with ServiceDeskWebClient {

  def assertMessage(notificationType: String, message: MimeMessage, subject: String, contentList: String*): Unit = {
    message.getSubject should include(subject)
    // The HTML branch uses the outer HTML, so the "<html" check below can see the tag.
    val body = if (notificationType == HTML_TYPE) getHtmlMailContent(message).outerHtml else getTextMailContent(message)
    if (notificationType == HTML_TYPE) {
      body should include("<html")
      // HTML bodies carry escaped entities, so compare against the unescaped text
      contentList.foreach(content => StringEscapeUtils.unescapeHtml(body) should include(content))
    } else {
      // A plain-text notification must carry no HTML markup, and each expected fragment must
      // appear verbatim.
      body should not include "<html"
      contentList.foreach(body should include(_))
    }
  }

  /**
   * The creator is also the reporter, and the fields reuse EMAIL_SUBJECT and EMAIL_BODY so later
   * mail assertions can look for them.
   */
  def createTestTicket(creator: String, portalId: Int, requestTypeId: Int): String = {
    createRequest(creator, portalId, requestTypeId, Map(
      "reporter" -> creator,
      "summary" -> EMAIL_SUBJECT,
      "description" -> EMAIL_BODY))
  }

}
