/*
 * Checks that creating portal requests validates a custom user picker field, and that this field
 * accepts "waldo" even though the same user is refused as a reporter once open access is disabled.
 * The single test sets the acting user, shows the field on the request type, disables open access,
 * and then sends requests that must fail and requests that must succeed. Both the success helper
 * and the failure helper build their payload through the private createRequest. showCustomFields
 * runs as admin and must come before any request that sets the field.
 */
package it.com.tormevex.servicedesk.rest.customerportal.userpicker

import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.{ErrorCollectionResponseScala, ReqDetailsResponse}
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

import javax.ws.rs.core.Response

@RunWith(classOf[JUnitRunner])
class UserPickerDefaultValueTest extends ServiceDeskFunSuite with RestSupport
  with TestConstants with ServiceDeskTestMatcher with RequestTypeFieldClient with ServiceDeskWebClient
  with ServiceDeskDataRestore with ABPLicenseEnabledData {
  test("Custom User Picker fields are validated, default user value is allowed even if not customer of portal") {
    form.asPatricia()
    showCustomFields(ONE_IT_HELP_REQUEST_TYPE_ID, List(WALDO_DEFAULT_FIELD_NAME))

    backdoor.signupBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)

    // With open access off, "waldo" is rejected as the reporter but accepted as the field value,
    // so "reporter" must be among the error fields and the field itself must not be.
    badRequestWithExpectedFieldErrors((ONE_PORTAL_ID), ONE_IT_HELP_REQUEST_TYPE_ID, Some("waldo"), customFields = Map(WALDO_DEFAULT_FIELD_NAME -> "waldo", "description" -> "something")).errors.flatMap(_.field) should (contain("reporter") and not contain (WALDO_DEFAULT_FIELD_NAME))

    //this should pass, waldo is the default value
    createRequest(ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID, Some("ashton"), customFields = Map(WALDO_DEFAULT_FIELD_NAME -> "waldo", "description" -> "something"))

    //this shouldn't pass, phb is not an allowed value for the field
    badRequestWithExpectedFieldErrors((ONE_PORTAL_ID), ONE_IT_HELP_REQUEST_TYPE_ID, Some("ashton"), Some("ashton"), Map(WALDO_DEFAULT_FIELD_NAME -> "phb", "description" -> "something")).errors.flatMap(_.field) should (contain(WALDO_DEFAULT_FIELD_NAME) and not contain "reporter")

    //this should pass, patricia is an allowed value for the field
    createRequest(ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID, Some("ashton"), customFields = Map(WALDO_DEFAULT_FIELD_NAME -> "patricia", "description" -> "something"))
  }

  /**
   * Expected reporter falls back in order: reporterOnIssue, then reporter, then the acting user.
   * For example, reporter Some("ashton") with no reporterOnIssue expects "ashton".
   */
  def createRequest(portalId: Int, requestTypeId: Int, reporter: Option[String], nominee: Option[String] = None, reporterOnIssue: Option[String] = None, customFields: Map[String, String] = Map.empty): ReqDetailsResponse = {
    val request = createRequest(reporter, nominee, customFields)

    val response = getReqDetailsResponseFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, request))
    //this first check ensures we're in the correct project
    response.key should (startWith("KUDOS") or startWith("ONE"))
    // The creator must be the user set through form; orNull gives null when no user is set.
    response.issue.creator should be(form._asUser.orNull)

    // the reporter on the issue may differ from the requested reporter
    response.reporter.map(user => user.username).value should be(reporterOnIssue.getOrElse(reporter.getOrElse(form._asUser.orNull)))
    response
  }

  def badRequestWithExpectedFieldErrors(portalId: Int, requestTypeId: Int, reporter: Option[String], nominee: Option[String] = None, customFields: Map[String, String] = Map.empty): ErrorCollectionResponseScala = {
    val res = failedRequestWithExpectedStatus(portalId, requestTypeId, Response.Status.BAD_REQUEST, reporter, nominee, customFields)

    val fieldErrors = res.errors.flatMap(_.field)

    // The check passes if any one of these fields has an error. With WALDO_DEFAULT_FIELD_NAME and
    // "description" passed in, four names are checked.
    var expectedErrors = List("reporter", "customfield_10000")
    expectedErrors ++= customFields.keys

    val containsAny = expectedErrors.exists(fieldErrors contains _)

    if (!containsAny) {
      // The response is printed only when the assertion below is about to fail, so the actual
      // errors show in the log.
      println("Error response is:\n" + res)
    }

    containsAny should be(true)
    res
  }

  def failedRequestWithExpectedStatus(portalId: Int, requestTypeId: Int, status: Response.Status, reporter: Option[String], nominee: Option[String] = None, customFields: Map[String, String] = Map.empty) = {
    val request = createRequest(reporter, nominee, customFields)

    // The raw body returned for the expected status code is parsed as JSON and turned into an
    // error collection.
    JsonParser(makeServiceDeskRequestWithXsrfTokenStatus(portalId, requestTypeId, request, status.getStatusCode)).
      convertTo[ErrorCollectionResponseScala]
  }

  private def createRequest(reporter: Option[String], nominee: Option[String], customFields: Map[String, String]) = {
    // customfield_10000 defaults to "waldo" when no nominee is given, and customfield_10001 and
    // summary are fixed.
    var request = Map("customfield_10000" -> nominee.getOrElse("waldo"),
      "customfield_10001" -> "10000",
      "summary" -> "kudos summary"
    )

    reporter foreach { r =>
      request += ("reporter" -> r)
    }
    // Custom fields are merged last, so they replace any fixed or reporter entry with the same
    // key.
    request ++= customFields
    request
  }

  def showCustomFields(requestTypeId: Int, fieldIds: List[String]): Unit = {
    // Field visibility is changed with admin credentials, not as the user set through form.
    rest.executeAsUser("admin", "admin") {
      val fields = createFields(requestTypeId, fieldIds)
      fields.foreach { field =>
        // Only listed fields that are currently hidden are shown. Each one must report displayed
        // afterwards, and fields already visible are left untouched.
        if (!field.displayed && fieldIds.contains(field.fieldId)) {
          showField(requestTypeId, field.id).displayed should be(true)
        }
      }
    }
  }
}
