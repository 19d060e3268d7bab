/*
 * Checks that an agent of project one sees a Satisfaction column in the "Recently resolved"
 * queue's issue list. The test looks up the queue, then requests its issue list with the queue's
 * own JQL and columns.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.IssueListClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class FeedbackColumnTest extends ServiceDeskFunSuite
  with BasicTestSetup
  with IssueListClient
  with ServiceDeskTestMatcher {

  test("Feedback column should be displayed in Recently Resolved Queue for new project") {
    rest.as(AGENT_FOR_PROJECT_ONE)
    queueClient.as(AGENT_FOR_PROJECT_ONE)

    val recentlyResolveQueue = queueClient.getQueue(projectOneKey, "Recently resolved")
    // Asserting first means a missing queue fails here, not as a NoSuchElementException from the
    // later get calls.
    recentlyResolveQueue.isDefined should be(true)

    // Only one issue is requested, since just the column headers are checked.
    val issueListResponse = getIssueList(
      projectOneKey,
      recentlyResolveQueue.get.getCompleteJql,
      recentlyResolveQueue.get.getColumns.asScala.toList,
      startIndex = 0,
      issuesPerPage = 1
    ).toOption

    issueListResponse shouldBe a [Some[_]]
    // Headers are compared ignoring case, so "SATISFACTION" would also pass.
    issueListResponse.get.columns.find(c => c.columnHeaderText.equalsIgnoreCase("Satisfaction")) shouldBe a [Some[_]]
  }

}
