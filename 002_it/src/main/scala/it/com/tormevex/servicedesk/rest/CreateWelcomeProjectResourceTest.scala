/*
 * Integration tests for the create-welcome-project REST endpoint, each registered through abpTest.
 * The before hook deletes the ONE and KUDOS projects and removes every user from the agent licence
 * group, so admin starts as a non-agent. Tests switch the acting user on rest, then call the
 * endpoint through three helpers: one parses a successful reply, one expects a 400, and one checks
 * agent-group membership.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.constants.TestConstants

import com.atlassian.servicedesk.webtest.json.models.GettingStartedResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.backdoor.ApplicationLicenseBackdoorClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport

import scala.collection.JavaConverters._

class CreateWelcomeProjectResourceTest extends ServiceDeskFunSuite with RestSupport with ABPLicenseEnabledData with
  TestConstants with ServiceDeskDataRestore with ServiceDeskTestMatcher {

  val WelcomeProjectName = "Welcome to Service Desk"
  val WelcomeProjectKey = "DESK"
  val endpointUrl = ServiceDeskBaseRestUrl + "create-welcome-project"

  // Start from a clean state: drop the sample projects and strip everyone of the agent licence group
  before {
    // Cleanup runs only when the ABP version matcher matches; otherwise setup changes nothing.
    if (getAbpVersionMatcher.matches()) {
      backdoor.project.deleteProject(ONE_KEY)
      backdoor.project.deleteProject(KUDOS_KEY)
      backdoor.usersAndGroups.getAllUsers.asScala.foreach { u =>
        backdoor.usersAndGroups.removeUserFromGroup(u.getUsername, AGENT_LICENSE_GROUP_NAME)
      }
    }
  }

  abpTest("Create welcome project") {
    rest.asAdmin()
    isUserAgent("admin") should be(false)
    welcomeProjectPostRequest().projectKey should be(WelcomeProjectKey)
    // A successful create is expected to have added the caller to the agent licence group.
    isUserAgent("admin") should be(true)
    // Calling again while the DESK project still exists succeeds and returns the same key.
    welcomeProjectPostRequest().projectKey should be(WelcomeProjectKey)

    rest.asAshton()
    // Ashton's request is rejected, and the next line checks that it left no agent membership
    // behind.
    assertWelcomePostRequestError()
    isUserAgent("ashton") should be(false)
  }

  abpTest("Non JIRA Admin cannot create") {
    rest.asPatricia()

    assertWelcomePostRequestError()
  }

  abpTest("Create should fail if JIRA project with same key already exists") {
    rest.asAdmin()

    // With applicationRoles2 enabled, a Core licence is installed before adding the clashing DESK
    // project through project2.
    if (backdoor.applicationRoles2.isEnabled) {
      backdoor.applicationLicenseBackdoorClient.updateLicense(ApplicationLicenseBackdoorClient.JIRA_CORE_APPLICATION_KEY, ApplicationLicenseBackdoorClient.JIRA_CORE_LICENSE)
      backdoor.project2.addProject("Tester", WelcomeProjectKey, "admin")
    } else {
      backdoor.project.addProject("Tester", WelcomeProjectKey, "admin")
    }

    assertWelcomePostRequestError()
  }

  abpTest("Create should fail if 'Welcome to Service Desk' project was created before") {
    rest.asAdmin()
    welcomeProjectPostRequest().projectKey should be(WelcomeProjectKey)

    // The rejection below shows that deleting the welcome project does not allow a second create.
    backdoor.project.deleteProject(WelcomeProjectKey)

    assertWelcomePostRequestError()
  }

  private def welcomeProjectPostRequest() = {
    rest.postJSON(endpointUrl).convertTo[GettingStartedResponse]
  }

  private def assertWelcomePostRequestError(): Unit = {
    // Posts a null body and expects HTTP status 400.
    rest.postJSONWithError(endpointUrl, null, 400)
  }

  private def isUserAgent(username: String) = {
    backdoor.usersAndGroups.isUserInGroup(username, AGENT_LICENSE_GROUP_NAME)
  }
}
