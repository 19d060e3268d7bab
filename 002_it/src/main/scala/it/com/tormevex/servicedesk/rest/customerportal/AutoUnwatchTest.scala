/*
 * Checks through REST that a customer-portal comment leaves the commenting user off the issue's
 * watcher list, while an ordinary issue comment adds them.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.client.SDCommentResourceClient
import it.com.tormevex.servicedesk.client.IssueWatcherClient
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AutoUnwatchTest extends ServiceDeskFunSuite with RestSupport with IssueWatcherClient with BasicTestSetup with SDCommentResourceClient with ServiceDeskTestMatcher {

  test("Comments in the portal do not add users as watchers") {
    val username = ADMIN
    val issueKey = projectOneKey + "-1"
    // The portal comment call takes the numeric issue id; the watcher and issue comment calls take
    // the key.
    val issueId = backdoor.issues.getIssue(issueKey).id
    rest.as(ADMIN)
    // Baseline: the user must not already be watching, or the later checks prove nothing.
    getWatchers(issueKey).contains(username) should be(false)
    makeCustomerPortalComment(issueId.toLong, "Portal comment shouldn't cause watching")
      getWatchers(issueKey).contains(username) should be(false)
    commentIssue(issueKey, "Comment in JIRA")
    // Shows the watcher lookup does pick up new watchers.
    getWatchers(issueKey).contains(username) should be(true)
  }
}
