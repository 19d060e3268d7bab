/*
 * Checks who may change the request type of a service desk issue. A kudos request is raised as
 * Ronald through the first kudos form. Patricia then moves it to the second form and the returned
 * form key is checked. Ronald then tries the same move and must be refused with a 403 and a set
 * reason key.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.RequestTypeClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.sun.jersey.api.client.UniformInterfaceException
import it.com.tormevex.servicedesk.{
  ServiceDeskFunSuite,
  ServiceDeskTestMatcher,
  ServiceDeskWithMailSupportDataRestore
}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json.{JsString, JsValue, JsonParser}
import com.atlassian.servicedesk.webtest.json.models

class JiraRequestTypeResourceABPTest
    extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with RestSupport
    with RequestTypeClient
    with ServiceDeskWebClient
    with ABPLicenseEnabledData
    with TestConstants
    with ServiceDeskTestMatcher {

  import RTABPTestData._

  test("Test permission on updating Request Type") {

    //create request
    val request = createKudosRequest("patricia", "Test kudos request").convertTo[models.ReqDetailsResponse]

    testUpdateRequestType(request.issue.id, SecondKudosFormId, SecondKudosFormKey)
    testNoPermission(request.issue.id, SecondKudosFormId, NoUpdatePermissionErrorKey)
  }

  private def testUpdateRequestType(issueId: Long, formId: Int, formKey: String): Unit = {
    rest.asPatricia()
    val response = updateRequestTypes(issueId, formId)
    response.formKey should be(formKey)
  }

  private def testNoPermission(issueId: Long, formId: Int, reasonKey: String): Unit = {
    rest.asRonald()
    // The reply body is read as a JSON object. Its first "reasonKey" field is compared as a
    // string, and head throws if that field is absent.
    val response = updateRequestTypesWithError(issueId, formId, 403)
    response.asJsObject.getFields("reasonKey").head.asInstanceOf[JsString].value should be(reasonKey)
  }

  private def createKudosRequest(nominee: String, summary: String): JsValue = {
    try {
      form.asRonald()
      val jsonString = makeServiceDeskRequestWithXsrfToken(
        KudosPortalId,
        FirstKudosFormId,
        Map("customfield_10000" -> nominee, "customfield_10001" -> "10000", "summary" -> summary))
      JsonParser(jsonString)
    } catch {
      // On an HTTP error status the error body is parsed and returned instead of rethrown, so the
      // caller's conversion receives that JSON.
      case e: UniformInterfaceException =>
        JsonParser(e.getResponse.getEntity(classOf[String]).toString)
    }
  }
}

object RTABPTestData {

  /**
   * The form key the update reply must report after moving the issue to form id 2.
   */
  val SecondKudosFormKey = "default006"

  val SecondKudosFormId = 2

  val NoUpdatePermissionErrorKey = "com.atlassian.servicedesk.internal.feature.customer.request.UpdateNotAuthorized$"
}
