/*
 * Integration tests checking that an agent's comment on a Service Desk issue moves its status from
 * "waiting for support" to "waiting for customer". Each test turns on forceSynch before commenting
 * and unForceSynch at the end. It reads the issue's status before and after the comment. The
 * second test also allows unassigned issues first and disallows them again before finishing.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.AsyncUpgradeTaskClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures._
import org.junit.runner.RunWith
import org.scalatest.BeforeAndAfterEach
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CommentTransitionRestTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with BeforeAndAfterEach with ServiceDeskTestMatcher with AsyncUpgradeTaskClient {

  private val EXT_COM: String = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from @admin"

  /**
   * Every comment in these tests is posted as AGENT_FOR_PROJECT_ONE.
   */
  private def addCommentToDefaultIssue(issueKey: String, comment: String): Unit = {
    commentIssue(issueKey, comment, AGENT_FOR_PROJECT_ONE)
  }

  test("Comment transition happy path - assignable issues") {
    // The issue key is projectOneKey plus "-1", so a project key "ABC" gives "ABC-1".
    val defaultIssueId = projectOneKey + "-1"

    backdoor.automationBackdoorClient.forceSynch()

    val defaultIssue = backdoor.issues().getIssue(defaultIssueId)
    // The status name is lowercased before comparing, so differences in its capitalisation don't
    // fail the check.
    defaultIssue.fields.status.name.toLowerCase should be("waiting for support")

    addCommentToDefaultIssue(defaultIssueId, EXT_COM)

    val updatedDefaultIssue = backdoor.issues().getIssue(defaultIssueId)
    updatedDefaultIssue.fields.status.name.toLowerCase should be("waiting for customer")

    backdoor.automationBackdoorClient.unForceSynch()
  }

  test("Comment transition happy path - unassignable issues") {
    val defaultIssueId = projectOneKey + "-1"

    backdoor.automationBackdoorClient.forceSynch()
    backdoor.generalConfiguration().allowUnassignedIssues()

    val defaultIssue = backdoor.issues().getIssue(defaultIssueId)
    defaultIssue.fields.status.name.toLowerCase should be("waiting for support")

    addCommentToDefaultIssue(defaultIssueId, EXT_COM)

    val updatedDefaultIssue = backdoor.issues().getIssue(defaultIssueId)
    updatedDefaultIssue.fields.status.name.toLowerCase should be("waiting for customer")

    // Restores the settings in the reverse of the order they were changed.
    backdoor.generalConfiguration().disallowUnassignedIssues()
    backdoor.automationBackdoorClient.unForceSynch()
  }
}
