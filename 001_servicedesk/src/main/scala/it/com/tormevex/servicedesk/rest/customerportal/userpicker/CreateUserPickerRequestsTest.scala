/*
 * Integration tests that raise customer portal requests with an optional "reporter" value. They
 * check who may raise a request on behalf of another user and which field errors come back when
 * that is refused. Each test sets the acting user with form.as and switches project open access or
 * public sign-up through the backdoor client. It then calls createRequest for the success path, or
 * badRequestWithExpectedFieldErrors or failedRequestWithExpectedStatus for the failure paths. All
 * three helpers build their body through prepareRequest, so only the reporter differs. The access
 * settings stay on the server between calls, so the order of the toggles inside a test decides
 * which branch the server takes.
 */
package it.com.tormevex.servicedesk.rest.customerportal.userpicker

import com.atlassian.jira.testkit.beans.UserDTO
import com.atlassian.jira.testkit.client.restclient.ProjectRole
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.json.models.{ErrorCollectionResponseScala, ReqDetailsResponse}
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import javax.ws.rs.core.Response.Status
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json._

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class CreateUserPickerRequestsTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with RequestTypeFieldClient with ServiceDeskWebClient with OutgoingMailEnabled with BasicTestSetup {

  /**
   * Posts the request with an XSRF token and parses the issue JSON that comes back. It asserts
   * that the key is in project one, the creator is the acting user, and the reporter username
   * matches. The expected reporter is reporterOnIssue if given, else the submitted reporter, else
   * the acting user. For example, submitting NO_PROJECT_AGENT_EMAIL with reporterOnIssue
   * Some(NO_PROJECT_AGENT) expects the username, not the email.
   */
  def createRequest(portalId: Int, requestTypeId: Int, reporter: Option[String], reporterOnIssue: Option[String] = None): ReqDetailsResponse = {
    val request = prepareRequest(reporter)

    val response = getReqDetailsResponseFromIssueJson(makeServiceDeskRequestWithXsrfToken(portalId, requestTypeId, request))
    response.key should startWith(projectOneKey)
    response.issue.creator should be(form.getAsUser.getOrNull)
    // Calling value on the Option fails the test when the response carries no reporter at all.
    response.reporter.map(_.username).value should be(reporterOnIssue.getOrElse(reporter.getOrElse(form.getAsUser.getOrNull)))
    response
  }

  /**
   * Expects a 400 and needs at least one error tied to the "reporter" field, while other field
   * errors are tolerated. The full response is printed before the assertion fails, so the real
   * errors show up in the test output.
   */
  def badRequestWithExpectedFieldErrors(portalId: Int, requestTypeId: Int, reporter: Option[String]): ErrorCollectionResponseScala = {
    val res = failedRequestWithExpectedStatus(portalId, requestTypeId, Status.BAD_REQUEST, reporter)
    // Errors with no field name drop out here, because field is an Option and flatMap discards
    // None.
    val fieldErrors = res.errors.flatMap(_.field)
    List("reporter")
    val containsReporterError = fieldErrors.contains("reporter")

    if (!containsReporterError) {
      println(s"Error response is:\n$res")
    }

    containsReporterError should be(true)
    res
  }

  /**
   * Passes the expected status code to the request helper and parses the raw body with spray-json
   * into the error collection, whatever the errors are.
   */
  def failedRequestWithExpectedStatus(portalId: Int, requestTypeId: Int, status: Status, reporter: Option[String]): ErrorCollectionResponseScala = {
    val request = prepareRequest(reporter)
    JsonParser(makeServiceDeskRequestWithXsrfTokenStatus(portalId, requestTypeId, request, status.getStatusCode)).convertTo[ErrorCollectionResponseScala]
  }

  /**
   * Always sends the same description and summary and adds "reporter" only for Some. None leaves
   * the key out entirely, while Some("") sends an empty value, and the first test checks these two
   * cases separately.
   */
  private def prepareRequest(reporter: Option[String]) = {
    var request = Map[String, String]("description" -> "description", "summary" -> "kudos summary")
    reporter.foreach(r => {
      request = request + ("reporter" -> r)
    })
    request
  }

  // As a project admin, an empty reporter, an unknown name and a missing reporter must each give a
  // reporter field error.
  test("Raise On Behalf of, fails validation for incorrect values") {

    form.as(ADMIN_FOR_PROJECT_ONE)

    badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(""))
    badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some("blahblah"))
    badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, None)

    // With open access off, a user who has no role in the project is also rejected as reporter.
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(NO_PROJECT_AGENT))
  }

  test("When Raise On Behalf Of field is a valid user, issue created") {

    form.as(ADMIN_FOR_PROJECT_ONE)
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(ADMIN))
    // NO_PROJECT_AGENT is used only after open access is switched on. The customer call then sends
    // no reporter, so createRequest expects the customer as reporter.
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(NO_PROJECT_AGENT))
    form.as(CUSTOMER_FOR_PROJECT_ONE)
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, None)
  }

  // A customer who names another user is refused with 403 rather than with a field error.
  test("External Customer can not can not Raise On Behalf Of other user") {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    form.as(CUSTOMER_FOR_PROJECT_ONE)
    failedRequestWithExpectedStatus(projectOnePortalId, projectOneGetItHelpRequestTypeId, Status.FORBIDDEN, Some(ADMIN))
  }

  test("Reporter field always allows customer sign up on request create") {
    rest.asAdmin
    form.as(ADMIN_FOR_PROJECT_ONE)

    // Step 1: Enable Reporter field (by disabling public signup), and enable open access to the project
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.enableOpenAccess((projectOneId))

    // Step 2: Try to create Service Desk request for a new user, which should fail
    badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some("new"))
    // The rejected bare name must not have created the account that the email-based request below
    // goes on to create.
    backdoor.usersAndGroups.userExists("new@test.com") should be(false)

    // Step 3: Now, try to create ticket for brand new, fresh user
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some("new@test.com")) //email
    backdoor.usersAndGroups.userExists("new@test.com") should be(true)

    // Step 4: Now, disable open access to the project and try to create ticket for an existing user with no previous privileges to the project
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    backdoor.usersAndGroups.userExists(NO_PROJECT_AGENT) should be(true)

    val customerRole = backdoor.projectRole.get(projectOneKey, ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME)
    val customerActors : List[ProjectRole.Actor] = customerRole.actors.asScala.toList
    // This precondition shows the user does not yet hold the customer role, so the later check
    // proves the request added them.
    customerActors.exists(actor => actor.name == NO_PROJECT_AGENT) should be(false)

    // Create ticket for the existing user by email
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(NO_PROJECT_AGENT_EMAIL), Some(NO_PROJECT_AGENT))

    // Verify that user has been added to project customer role
    val customerRole2 = backdoor.projectRole.get(projectOneKey, ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME)
    val customerActors2 : List[ProjectRole.Actor] = customerRole2.actors.asScala.toList
    // The role is fetched again because the earlier actor list was read before the request was
    // made.
    customerActors2.exists(actor => actor.name == NO_PROJECT_AGENT) should be(true)
  }

  test("Reporter field error when try invite inactive user") {
    rest.asAdmin
    form.as(ADMIN)

    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)

    val user = backdoor.usersAndGroups.getUserByName(NO_PROJECT_AGENT)
    // Rebuilds the user with the first flag false and the remaining fields as read, so the same
    // account is sent back as inactive.
    backdoor.usersAndGroups.updateUser(new UserDTO(false, user.getDirectoryId, user.getDisplayName, user.getEmail, user.getKey, user.getName, user.getUsername, null))

    val adminError = badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(NO_PROJECT_AGENT_EMAIL))
    // Picks the first error whose field is "reporter", and value fails the test if none exists.
    val adminErrorMessage = adminError.errors.find(_.field.orNull == "reporter").value.errorMessage
    adminErrorMessage should be(
      "This customer is inactive. You'll need to go to user management and activate their account before you can invite them to the Service Desk.")

    // The same input from an agent gives different text: admins are pointed to user management,
    // agents to their administrator.
    form.as(AGENT_FOR_PROJECT_ONE)

    val agentError = badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(NO_PROJECT_AGENT_EMAIL))
    val agentErrorMessage = agentError.errors.find(_.field.orNull == "reporter").value.errorMessage
    agentErrorMessage should be(
      "This customer is inactive. You'll need to ask your JIRA administrator to activate their account before you can invite them to the Service Desk.")
  }

  test("Reporter field error when try invite externally deleted user") {
    rest.asAdmin
    form.as(ADMIN)

    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)

    val newCustomer = "new-customer@example.com"
    // While open access is on, this request creates the account. Deleting it after open access is
    // switched off leaves the email pointing at a deleted customer.
    createRequest(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(newCustomer))

    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    backdoor.usersAndGroups.deleteUser(newCustomer)

    // Both the admin message and the agent message below are compared word for word, so any change
    // to the server text breaks them.
    val adminError = badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(newCustomer))
    val adminErrorMessage = adminError.errors.find(_.field.orNull == "reporter").value.errorMessage
    adminErrorMessage should be(
      "This customer was deleted. You'll need to go to user management and recreate their account before you can invite them to the Service Desk.")

    form.as(AGENT_FOR_PROJECT_ONE)

    val agentError = badRequestWithExpectedFieldErrors(projectOnePortalId, projectOneGetItHelpRequestTypeId, Some(newCustomer))
    val agentErrorMessage = agentError.errors.find(_.field.orNull == "reporter").value.errorMessage
    agentErrorMessage should be(
      "This customer was deleted. You'll need to ask your JIRA administrator to recreate their account before you can invite them to the Service Desk.")
  }

}
