/*
 * Acts as a browser on the customer portal: posts the create-request form with or without an XSRF
 * token through the form helper, logs in through the login form, and reads the issue id and key
 * from a JSON reply. The preset LogInAttemptResponse values are fixed outcomes to compare logins
 * against.
 */
package it.com.tormevex.servicedesk.client.customerportal

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import com.atlassian.servicedesk.webtest.json.models.LogInAttemptResponse
import spray.json._

trait ServiceDeskWebClient extends RestSupport with TestConstants {

  val createUrlForm = (portalId: Int, rtId: Int) => serviceDeskPortalUrl(portalId) + s"/create/$rtId"
  val portalLoginUrl = (portalId: Int) => serviceDeskPortalUrl(portalId) + s"/user/login"

  def makeServiceDeskRequestNoXsrfToken(portalId: Int, rtId: Int, formFields: Map[String, String]): String = {
    // Without a token, the form helper is told to expect status 404.
    form.postFormWithStatus(createUrlForm(portalId, rtId), formFields, 404)
  }

  def makeServiceDeskRequestWithXsrfToken(portalId: Int, rtId: Int, formFields: Map[String, String]): String = {
    form.postFormWithXsrf(createUrlForm(portalId, rtId), formFields)
  }

  /** The same, sending the given cookies (and the XSRF token among them) when some are given. */
  def makeServiceDeskRequestWithXsrfToken(portalId: Int, rtId: Int, formFields: Map[String, String], cookies: Option[List[javax.ws.rs.core.NewCookie]]): String = {
    form.postFormWithXsrf(createUrlForm(portalId, rtId), formFields, cookies)
  }

  def makeServiceDeskRequestWithXsrfTokenStatus(portalId: Int, rtId: Int, formFields: Map[String, String], status: Int): String = {
    form.postFormWithXsrfStatus(createUrlForm(portalId, rtId), formFields, status)
  }

  def logIn(portalId: Int, username: String, password: String): LogInAttemptResponse = {
    val formParams = Map(
      "os_username" -> username,
      "os_password" -> password
    )
    val headers = Map(
      "X-Requested-With" -> "XMLHttpRequest"
    )
    form.postFormWithHeaders(portalLoginUrl(portalId), formParams, headers).convertTo[LogInAttemptResponse]
  }

  /**
   * Each preset has exactly one true flag, in the first, sixth or seventh field.
   */
  val NoPermissionLogInAttemptResponse = LogInAttemptResponse(false, false, false, false, false, true, false)
  val SuccessfulLogInAttemptResponse = LogInAttemptResponse(true, false, false, false, false, false, false)
  val MustUseAtlassianIdLogInAttemptResponse = LogInAttemptResponse(false, false, false, false, false, false, true)

  def getIssueIdFromIssueJson(issueJson: String): Long = {
    // compactPrint of a JSON number gives its bare digits, such as 10042, which toLong parses; a
    // quoted id would throw NumberFormatException.
    JsonParser(issueJson).asJsObject.
      fields("issue").asJsObject.
      fields("id").compactPrint.toLong
  }

  def getIssueKeyFromIssueJson(issueJson: String): String = {
    // compactPrint keeps the quotes of a JSON string, so they are stripped: "ABC-1" becomes ABC-1.
    JsonParser(issueJson).asJsObject.
      fields("issue").asJsObject.
      fields("key").compactPrint.replaceAll("\"", "")
  }

}
