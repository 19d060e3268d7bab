/*
 * Integration tests that create a service desk project as admin, post a fixed comment on the
 * project's default issue, then re-read the issue. Each test sets the global unassigned-issues
 * setting before creating its project, asserts the status is "Waiting for support" before and
 * after commenting, and checks the assignee: "admin" when unassigned issues are disallowed, none
 * when allowed.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.client.restclient.Issue
import com.atlassian.servicedesk.webtest.client.GettingStartedClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.ServiceDeskWithMailSupportDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class PreABPCommentTransitionRestTest
    extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with RestSupport
    with GettingStartedClient
    with EnabledKudosMigratedTestData
    with ServiceDeskTestMatcher {

  /**
   * Comment body shared by both tests; no test asserts on its text.
   */
  private val EXT_COM = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from @admin"

  /**
   * Switches the REST client to admin before creating the project; callers ignore the returned
   * project id.
   */
  private def createProject(projectKey: String, projectName: String): Long = {
    rest.asAdmin
    createSDProject(projectKey, projectName)
    backdoor.project.getProjectId(projectKey)
  }

  private def addCommentToDefaultIssue(issueKey: String): Unit = {
    commentIssue(issueKey, EXT_COM)
  }

  test("Comment transition happy path - assignable issues") {
    // Set before createProject so the default issue is created under this setting.
    backdoor.generalConfiguration.disallowUnassignedIssues()
    createProject("PFDO", "Fun Desk")
    val defaultIssue: Issue = backdoor.issues.getIssue("PFDO-1")
    val assignableStatus = "Waiting for support"
    defaultIssue.fields.status.name should be(assignableStatus)
    addCommentToDefaultIssue("PFDO-1")
    val updatedDefaultIssue: Issue = backdoor.issues.getIssue("PFDO-1")
    updatedDefaultIssue.fields.status.name should be(assignableStatus)
    // Wrapping the nullable assignee in Option makes a missing assignee fail the test via
    // `.value`.
    Option(updatedDefaultIssue.fields.assignee).value.name should be("admin")
  }

  test("Comment transition happy path - unassignable issues") {
    backdoor.generalConfiguration.allowUnassignedIssues()
    createProject("PFDT", "Fun Desk the second")
    val defaultIssue: Issue = backdoor.issues.getIssue("PFDT-1")
    val unassignableStatus = "Waiting for support"
    defaultIssue.fields.status.name should be(unassignableStatus)
    addCommentToDefaultIssue("PFDT-1")
    val updatedDefaultIssue: Issue = backdoor.issues.getIssue("PFDT-1")
    updatedDefaultIssue.fields.status.name should be(unassignableStatus)
    // A null assignee becomes None, so this passes only when the issue stays unassigned.
    Option(updatedDefaultIssue.fields.assignee) should be(None)
  }
}
