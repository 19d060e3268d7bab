// Own test helper: issues, transitions, users and schemes that suites set up through the server's REST API and backdoor.
package it.com.tormevex.servicedesk.data

import com.atlassian.jira.rest.api.issue.{IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.jira.testkit.client.restclient.{Issue, Response, SearchRequest}
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.scalatest.FunSuite

import scala.collection.JavaConverters._

trait ServiceDeskTestUtil {
  _: TestKitObjects with FunSuite =>

  def getPermissionSchemeId(projectKey: String): Long = backdoor.project.getSchemes(projectKey).permissionScheme.id

  /** The id the server holds for the Kudos project (key KUDOS) of the restored data. */
  def KudosProjectId: Long = backdoor.project.getProjectId("KUDOS")

  def createSimpleServiceDeskIssue(projectKey: String, issueTypeId: String, reporter: String, summary: String, description: String): String =
    issueClient.create(new IssueUpdateRequest().fields(new IssueFields()
      .project(ResourceRef.withKey(projectKey))
      .issueType(ResourceRef.withId(issueTypeId))
      .reporter(ResourceRef.withName(reporter))
      .summary(summary)
      .description(description))).key

  /** A kudos (issue type 6 of the kudos data) reported by patricia, as the kudos suites act. */
  def createKudos(projectKey: String, summary: String): String =
    createSimpleServiceDeskIssue(projectKey, "6", "patricia", summary, summary)

  def searchIssues(jql: String): java.util.List[Issue] = searchClient.postSearch(new SearchRequest().jql(jql)).issues

  def executeTransition(issueKey: String, transitionId: String): Response[Void] =
    transitionClient.postResponse(issueKey, new IssueUpdateRequest().transition(ResourceRef.withId(transitionId)))

  def executeTransitionByTransitionName(issueKey: String, transitionName: String): Response[Void] = {
    val transition = transitionClient.get(issueKey).transitions.asScala.find(_.name == transitionName)
      .getOrElse(throw new IllegalArgumentException(s"Issue $issueKey has no transition '$transitionName'"))
    executeTransition(issueKey, transition.id.toString)
  }

  def addUserThenAssignToGroup(username: String, groupName: String): Unit = {
    backdoor.usersAndGroups.addUser(username)
    backdoor.usersAndGroups.addUserToGroup(username, groupName)
  }
}
