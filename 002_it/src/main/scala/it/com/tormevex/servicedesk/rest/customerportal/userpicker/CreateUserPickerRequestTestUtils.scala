/*
 * Test helpers that build a customer-portal request form with a nominee and an optional reporter,
 * post it with an XSRF token, and assert either on the created issue or on the field errors
 * returned. Both public create methods build the form through the private createRequest overload
 * and differ only in how they check the response. showCustomFields runs as admin to make hidden
 * request-type fields visible, so that later forms can use them.
 */
package it.com.tormevex.servicedesk.rest.customerportal.userpicker

import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models.{ErrorCollectionResponse, ReqDetailsResponse}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.{DataSet, ServiceDeskDataRestore}
import it.com.tormevex.servicedesk.fixtures.{RestSupport, TestKitObjects}
import org.scalatest.Suite
import spray.json.JsonParser

class CreateUserPickerRequestTestUtils
  extends ServiceDeskFunSuite
    with ServiceDeskDataRestore
    with RestSupport
    with TestConstants
    with ServiceDeskTestMatcher
    with RequestTypeFieldClient
    with ServiceDeskWebClient
{
  // The self-type means the class can only be instantiated mixed with TestKitObjects, Suite and
  // DataSet.
  self: TestKitObjects with Suite with DataSet =>

  def createRequest(
    portalId: Int,
    requestTypeId: Int,
    reporter: Option[String],
    nominee: Option[String] = None,
    reporterOnIssue: Option[String] = None,
    customFields : Map[String, String] = Map.empty
  ): ReqDetailsResponse = {
    val request = createRequest(reporter, nominee, customFields)

    val response =
      getReqDetailsResponseFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, request))


    response.key should (startWith("KUDOS") or startWith("ONE"))
    response.issue.creator should be(form._asUser.orNull)

    // The expected reporter falls back from reporterOnIssue to reporter to form._asUser; for
    // example, reporter Some("bob") with no reporterOnIssue expects "bob".
    response.reporter.map(_.username).value should be(reporterOnIssue.getOrElse(reporter.getOrElse(form._asUser.orNull)))
    response
  }

  def createRequestWithExpectedStatus(
    portalId: Int,
    requestTypeId: Int,
    status: Int,
    reporter: Option[String],
    nominee: Option[String] = None,
    customFields : Map[String, String] = Map.empty
  ): ErrorCollectionResponse = {
    val request = createRequest(reporter, nominee, customFields)

    val res = JsonParser(makeServiceDeskRequestWithXsrfTokenStatus(portalId, requestTypeId, request, status)).convertTo[ErrorCollectionResponse]

    // Passes if any one error field matches reporter, customfield_10000 or a supplied custom field
    // key; all of them are not required.
    val fieldErrors = res.errors.flatMap(_.field)
    val expectedErrors = List("reporter", "customfield_10000") ++ customFields.keys
    val containsAny = expectedErrors.exists(e => fieldErrors.contains(e))

    if(!containsAny){
      // The response is printed only when the check is about to fail, to help diagnose it.
      println(s"Error response is:\n$res")
    }

    containsAny should be(true)
    res
  }

  private def createRequest(
    reporter: Option[String],
    nominee: Option[String],
    customFields : Map[String, String]
  ) = {
    // The nominee defaults to "waldo", and a reporter entry is added only when one is given.
    var request = Map("customfield_10000" -> nominee.getOrElse("waldo"), "customfield_10001" -> "10000", "summary" -> "kudos summary")

    reporter.foreach(r => request = request + ("reporter" -> r))
    // Custom fields are merged last, so they override the same keys; "summary" -> "x" replaces
    // "kudos summary".
    request ++ customFields
  }

  def showCustomFields(requestTypeId: Int, fieldIds: List[String]): Unit = {
    rest.executeAsUser("admin", "admin", { () =>
      val fields = createFields(requestTypeId, fieldIds)
      fields
        .foreach { field =>
          // Only requested fields that are currently hidden are shown; fields already displayed
          // are skipped.
          if (!field.displayed && fieldIds.contains(field.fieldId))
            showField(requestTypeId, field.id).displayed should be(true)
        }
    })
  }
}
