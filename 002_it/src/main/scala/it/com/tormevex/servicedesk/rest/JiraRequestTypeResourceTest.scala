/*
 * Integration test for changing the request type of a Service Desk issue over REST. The test first
 * submits a Big Kudos request as Ronald through the customer portal form. As Waldo, it then checks
 * which request types the issue's issue type allows, switches between allowed types, and checks
 * the error reason keys returned for rejected types. Each helper sets the client's identity before
 * its own call, so the helpers can run in any order.
 */
package it.com.tormevex.servicedesk.rest

import com.sun.jersey.api.client.UniformInterfaceException
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import com.atlassian.servicedesk.webtest.json.models.ReqDetailsResponse
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

/**
 * Ids and keys that must match the restored Kudos test data. The error keys are compared verbatim
 * with the server's reasonKey field, trailing dollar sign included.
 */
object RTTestData {
  val BigKudosQuickFormKey = "default006"
  val BigKudosQuickFormId = 2

  val BigKudosDetailedFormId = 3

  val KudosFormKey = "kudos"
  val KudosFormId = 1

  val BigKudosIssueTypeId = 7

  val JiraIssueId = 10000L

  val NotApplicableRequestTypeErrorKey = "com.atlassian.servicedesk.internal.feature.customer.request.RequestUpdateRequestTypeError$"
  val InvalidRequestTypeErrorKey = "com.atlassian.servicedesk.internal.feature.customer.portal.RequestTypeNotFound$"
  val NoUpdatePermissionErrorKey = "com.atlassian.servicedesk.internal.feature.customer.request.UpdateNotAuthorized$"
}

@RunWith(classOf[JUnitRunner])
class JiraRequestTypeResourceTest
    extends ServiceDeskFunSuite
    with ServiceDeskDataRestore
    with RestSupport
    with RequestTypeClientScala
    with ServiceDeskWebClient
    with EnabledKudosProjectTestData
    with TestConstants
    with ServiceDeskTestMatcher {

  import RTTestData._
  import spray.json.DefaultJsonProtocol._

  /**
   * Both lists must be non-empty, so the test data needs at least one request type of the issue's
   * own issue type and one of another. Keeping only the offending entries and expecting Nil makes
   * a failure show exactly which request types broke the split.
   */
  private def testGetRequestTypesByIssueType(request: ReqDetailsResponse) {
    rest.asWaldo
    val response = getRequestTypesApplicableToIssue(request.issue.id)

    //check if all request types returned by this endpoint are of the same issue type as the issue
    val validRTs = response.validRequestTypes
    validRTs should not be empty
    validRTs.filter(rt => rt.issueType.toString() != request.issueType) should be (Nil)

    //check if all request types returned by this endpoint are of a different issue type than the issue
    val invalidRTs = response.invalidRequestTypes
    invalidRTs should not be empty
    invalidRTs.filter(rt => rt.issueType.toString() == request.issueType) should be (Nil)
  }

  private def testUpdateRequestType(issueId: Long, formId: Int, formKey: String) {
    rest.asWaldo
    val response = updateRequestTypes(issueId, formId)
    response.formKey should be(formKey)
  }

  /**
   * Fails unless the server answers with status 400. head throws if the body has no reasonKey
   * field, and the cast throws if that field is not a JSON string.
   */
  private def testFailedUpdate(issueId: Long, formId: Int, reasonKey: String) {
    rest.asWaldo
    val response = updateRequestTypesWithError(issueId, formId, 400)
    val keys = response.asJsObject.getFields("reasonKey")
    keys.head.asInstanceOf[JsString].value should be(reasonKey)
  }

  private def testCustomerUpdateHisRequest(issueId: Long, formId: Int, formKey: String) {
    rest.asRonald
    val response = updateRequestTypes(issueId, formId)
    response.formKey should be(formKey)
  }

  //As Ronald, submit a Big Kudos - Detailed request (using form).
  private def createBigKudosRequest(nominee: String, summary: String) = {
    try {
      form.asRonald
      val jsonString = makeServiceDeskRequestWithXsrfToken(portalId = 1, rtId = BigKudosDetailedFormId,
        Map("customfield_10000" -> nominee, "customfield_10001" -> "10000", "summary" -> summary))
      JsonParser(jsonString)
    }
    catch {
      // A rejected form submission still yields parsed JSON, built from the error response body.
      // The caller's convertTo then fails if that body is not a request-details shape.
      case e: UniformInterfaceException =>
        JsonParser(e.getResponse.getEntity(classOf[String]).toString)
    }
  }

  /**
   * The system icons are reloaded as admin before the avatars for id 10000 are fetched. right.get
   * throws if the icon client returns a Left.
   */
  private def getIcons() = {
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString())
    systemIconsReloadBackdoorClient.asAdmin
    systemIconsReloadBackdoorClient.reload()

    val requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString(), ""))
    requestTypeIconsClient.getAllAvatars(10000L).right.get.getSystem
  }

  /**
   * Service Desk is enabled on PURCH before a request type is added to the "purch" portal. The
   * icon at index 27 is used, so at least 28 system icons must exist. Returns the id of the new
   * request type.
   */
  private def createFakedRequestType(issueTypeToFake: Long) : Long = {
    projectCreationClient.asAdmin
    rest.asAdmin
    projectCreationClient.enableServiceDesk("PURCH")
    //create brand new request type "Big Kudos - Detailed - 'Faked'"
    val response = createRequestType("purch", "Big Kudos - Detailed - Faked", getIcons.get(27).getId, issueTypeToFake, "", List("General"))
    response.id
  }

  test("Test update Request Type") {
    val request = createBigKudosRequest("patricia", "Test kudos request").convertTo[ReqDetailsResponse]

    testGetRequestTypesByIssueType(request)

    //change between same issue types
    testUpdateRequestType(request.issue.id, BigKudosQuickFormId, BigKudosQuickFormKey)
    // This update targets the fixed issue 10000 from the restored data rather than the newly
    // created request.
    testUpdateRequestType(JiraIssueId, BigKudosQuickFormId, BigKudosQuickFormKey)

    //test if you get an error when changing to invalid request types
    testFailedUpdate(request.issue.id, KudosFormId, NotApplicableRequestTypeErrorKey)

    // The Long id is narrowed with toInt because the update helpers take an Int form id.
    val fakedRequestTypeId = createFakedRequestType(BigKudosIssueTypeId).toInt

    // The new request type uses Big Kudos' issue type, yet updating the issue to it is expected to
    // report "request type not found" rather than "not applicable".
    testFailedUpdate(request.issue.id, fakedRequestTypeId, InvalidRequestTypeErrorKey)
  }

}
