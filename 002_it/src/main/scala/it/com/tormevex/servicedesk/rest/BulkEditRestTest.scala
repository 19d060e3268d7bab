/*
 * Integration tests for the reasons the server gives when a bulk change of request type is
 * refused. prepareTestContext adds a second project with its own agent. beforeEach then loads that
 * project, reloads system icons and creates a purchase request type in project one. Each test
 * files requests through the portal form as admin, or through the backdoor, then calls
 * canBulkEditRequestType and compares the returned message key.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.test.data.model.UserRole
import com.atlassian.servicedesk.webtest.client.{RequestTypeClientScala, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class BulkEditRestTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
    with ServiceDeskWebClient
    with ServiceDeskAdminClient
    with BasicTestSetup with RequestTypeClientScala {
  val PROJECT_TWO_AGENT = "p2agent"
  /**
   * Set in beforeEach from projectTwoKey, which prepareTestContext must already have assigned.
   */
  var projectTwoResponse: com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse = _
  var projectTwoKey: String = _
  /**
   * Id of the purchase request type created afresh in each beforeEach, so tests never share it.
   */
  var projectOnePurchaseRequestTypeId: Long = _

  import scala.collection.JavaConverters._

  override def beforeEach() : Unit = {

    // Calling super first is what makes projectOneResponse available. Later in this method the
    // purchase issue type is looked up by name, and its .get aborts setup if project one has no
    // such type.
    super.beforeEach()

    // we need a purchase request type
    val projectOnePurchaseIssueTypeId = projectOneResponse.getIssueTypeResponses.asScala.find(_.getName == PURCHASE_ISSUE_TYPE_NAME).get.getId.toLong
    projectTwoResponse = responseQuery.project(projectTwoKey)
    rest.as(ADMIN)

    // Takes the first system icon. get(0) fails if the reload leaves no system icons.
    val iconId = getIcons.get(0).getId
    // The new request type goes into the "General" group, and only its id is kept for the tests.
    projectOnePurchaseRequestTypeId = createRequestType(projectOneResponse.getPortalKey(), PURCHASE_ISSUE_TYPE_NAME, iconId, projectOnePurchaseIssueTypeId, "Purchase request type", List("General")).id

  }

  /**
   * The agent's name also serves as its password, full name and mail source. The random key keeps
   * project two distinct from project one.
   */
  override def prepareTestContext : com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl = {
    val testContext = super.prepareTestContext
    projectTwoKey = randomKey()
    val projectTwoAgent = testContext.createUser(PROJECT_TWO_AGENT).password(PROJECT_TWO_AGENT).fullName(PROJECT_TWO_AGENT).email(mailFromName(PROJECT_TWO_AGENT))

    testContext.createProject(projectTwoKey).name("Project Two").withUser(projectTwoAgent).role(UserRole.AGENT).endUser
    testContext
  }

  /**
   * Icons are reloaded as admin before they are listed, so system icons exist on the instance.
   * right.get throws if the avatar call returns a Left.
   */
  private def getIcons() = {
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString)
    systemIconsReloadBackdoorClient.asAdmin
    systemIconsReloadBackdoorClient.reload
    val requestTypeIconsClient = new RequestTypeIconsClient(new com.atlassian.servicedesk.webtest.fixtures.RestClient(instanceBaseUrl.toString, ""))
    requestTypeIconsClient.getAllAvatars(projectOneId).right.get.getSystem
  }

  // One request goes to each project's portal, so the pair spans two projects and the
  // multipleprojects key is expected.
  test("Does not allow bulk edit for issues from different projects") {
    form.as(ADMIN)
    val oneRequestId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOnePurchaseRequestTypeId.toInt, Map("reporter" -> "admin", "summary" -> "i need help")))
    val kudosRequestId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectTwoResponse.getPortalId.toInt, projectTwoResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, Map("reporter" -> "admin", "summary" -> "i need help again", "description" -> "help me!!!")))

    backdoor.vpOriginBackdoorClient.loginAs(ADMIN).canBulkEditRequestType(List(oneRequestId, kudosRequestId), projectOnePurchaseRequestTypeId.toInt) should be ("bulk.edit.unavailable.multipleprojects")
  }

  // Both requests are in project one but use different request types, which the test treats as
  // different issue types.
  test("Does not allow bulk edit for issues with different issue types") {
    form.as(ADMIN)
    val purchaseIssueId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOnePurchaseRequestTypeId.toInt, Map("reporter" -> "admin", "summary" -> "i need help")))
    val getItHelpIssueId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, Map("reporter" -> "admin", "summary" -> "i need help again", "description" -> "help")))

    backdoor.vpOriginBackdoorClient.loginAs(ADMIN).canBulkEditRequestType(List(getItHelpIssueId, purchaseIssueId), projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt) should be ("bulk.edit.unavailable.multipleissuetypes")
  }

  // The purchase request sits in project one, and NO_PROJECT_AGENT asks about it, so the check
  // runs as a user who is not an agent there.
  test("Does not allow agent from other SD to bulk edit request type") {
    form.as(ADMIN)
    val getITHelpRequestTypeId = projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt
    val purchaseIssueId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOnePurchaseRequestTypeId.toInt, Map("reporter" -> "admin", "summary" -> "i need help")))

    backdoor.vpOriginBackdoorClient.loginAs(NO_PROJECT_AGENT).canBulkEditRequestType(List(purchaseIssueId), getITHelpRequestTypeId) should be ("bulk.edit.unavailable.servicedesknotenable")
  }

  // A plain project is made through the backdoor and never set up for service desk. Its issue gets
  // the same key as the service desk permission case above.
  test("Project is not a Service Desk project") {
    backdoor.project.addProject("JIRA project", "JIRAP", ADMIN)
    val issueId = backdoor.issues().createIssue("JIRAP", "some issue", ADMIN).id.toLong

    backdoor.vpOriginBackdoorClient.loginAs(ADMIN).canBulkEditRequestType(List(issueId), 1) should be ("bulk.edit.unavailable.servicedesknotenable")
  }

  // The request is created while the project is still enabled, because the portal form is used
  // before the project is disabled.
  test("Project is a disabled Service Desk project") {
    form.as(ADMIN)
    val issueId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOnePurchaseRequestTypeId.toInt, Map("reporter" -> "admin", "summary" -> "i need help", "description" -> "computer not working")))
    projectCreationClient.asAdmin
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey())

    backdoor.vpOriginBackdoorClient.loginAs(ADMIN).canBulkEditRequestType(List(issueId), projectOneResponse.getServiceDeskId) should be ("bulk.edit.unavailable.servicedesknotenable")
  }

  // Every request type listed in projectOneResponse is deleted, then the purchase type from
  // beforeEach by its own id. No request type is left for the target id, which gives the
  // requesttypenotavailable key.
  test("Project does not have any request type") {
    form.as(ADMIN)
    val issueId = getIssueIdFromIssueJson(makeServiceDeskRequestWithXsrfToken(projectOneResponse.getPortalId.toInt, projectOnePurchaseRequestTypeId.toInt, Map("reporter" -> "admin", "summary" -> "i need help", "description" -> "computer not working")))
    rest.as(ADMIN)

    projectOneResponse.getRequestTypeResponses.asScala.foreach { requestType =>
      deleteRequestType(projectOneResponse.getPortalKey(), requestType.getId.toInt)
    }
    deleteRequestType(projectOneResponse.getPortalKey(), projectOnePurchaseRequestTypeId.toInt)

    backdoor.vpOriginBackdoorClient.loginAs(ADMIN).canBulkEditRequestType(List(issueId), projectOnePurchaseRequestTypeId) should be ("bulk.edit.unavailable.requesttypenotavailable")
  }

}
