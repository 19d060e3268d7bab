/*
 * Integration test of JQL search and ordering on the "Time to resolution" SLA field after a status
 * condition is added that pauses the metric. Acting as one user, it adds the condition, rewrites
 * the goals, creates issues and moves them through transitions. After each change it reindexes,
 * then asserts the exact search results for ordering, for the breached, running, paused and
 * completed functions, and for duration comparisons. It ends by shrinking every goal's duration
 * and expecting the two unfinished issues to breach. Three private helpers compare search results:
 * in order, unordered, or polling until the order matches.
 */
package it.com.tormevex.servicedesk.rest

import java.util.concurrent.TimeoutException

import com.atlassian.fugue.Option
import com.atlassian.jira.testkit.client.restclient.Issue
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.client.SlaConsistencyClient
import com.atlassian.servicedesk.webtest.client.sla.GoalClient
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricDefinitionClient
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest
import com.atlassian.servicedesk.webtest.json.models.sla.GoalsRequest
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.ServiceDeskWithMailSupportDataRestore
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scalaz.syntax.id._
import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class ServiceDeskEnablingSlaTest extends
  ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore
  with RestSupport with ServiceDeskTestMatcher with SlaConsistencyClient with ServiceDeskAdminClient with KudosTestData
  with ServiceDeskTestUtil {

  val goalClient = new GoalClient(environmentData)
  val timeMetricDefinitionClient = new TimeMetricDefinitionClient(environmentData)

  // Runs before each test, so every test starts from a freshly set up Kudos service desk.
  before {
    setupKudosServiceDesk()
  }

  /**
   * Milliseconds, so 300000 is five minutes; only waitJQLResult reads it.
   */
  val WAIT_TIMEOUT = 300000

  test("Order By With Pause") {

    // The REST client and both SLA clients must act as the same user before any configuration
    // call; consistency is awaited before the metric is changed.
    rest.asPatricia()
    timeMetricDefinitionClient.as("patricia")
    goalClient.as("patricia")
    waitUntilConsistencyOk(kudosKey)

    // Adds a condition on metric 1 that, per the later paused() assertions, pauses the timer while
    // an issue is in status "3".
    timeMetricDefinitionClient.addMetricCondition(kudosKey, 1, "com.atlassian.servicedesk", "status-sla-condition-factory", "3", "Pause")

    // The goals are read once and kept in `all`, because the final duration change rebuilds
    // requests from this same list.
    val all = goalClient.getAll(kudosKey, 1).asScala.toList
    // Each goal keeps its id, JQL, duration and default flag, while its fourth argument is set to
    // Option.none().
    goalClient.updateAll(kudosKey, 1, new GoalsRequest(all.map(gr => new GoalRequest(Option.some(gr.getId), gr.getJqlQuery, gr.getDuration, Option.none(), gr.isDefaultGoal)).asJava))

    val issueKey1 = createKudos(kudosKey, "first created issue")
    val issueKey2 = createKudos(kudosKey, "second created issue")
    // Reindexing is needed so that searches see the SLA values of the new issues. Ascending order
    // then lists issueKey1 first because it was created earlier.
    backdoor.reindexIssueClient().reindexIssue(issueKey1, issueKey2)

    assertJQLResult("ORDER BY \"Time to resolution\" ASC", issueKey1, issueKey2)
    assertJQLResult("ORDER BY \"Time to resolution\"", issueKey1, issueKey2)
    assertJQLResult("ORDER BY \"Time to resolution\" DESC", issueKey2, issueKey1)

    // After this transition the later assertions expect issueKey1 to be paused.
    executeTransition(issueKey1, "4")

    backdoor.reindexIssueClient().reindexIssue(issueKey1, issueKey2)
    // The expected order flips to issueKey2 first and is polled rather than asserted at once.
    waitJQLResult("ORDER BY \"Time to resolution\" ASC", issueKey2, issueKey1)

    val issueKey3 = createKudos(kudosKey, "third created issue")

    // Per the completed() assertions, this transition completes the SLA on issueKey3.
    val response4 = executeTransition(issueKey3, "5")
    assert(response4.statusCode < 400)

    backdoor.reindexIssueClient().reindexIssue(issueKey1, issueKey2, issueKey3)

    assertJQLResult("\"Time to resolution\" != breached() ORDER BY \"Time to resolution\" ASC", issueKey2, issueKey1, issueKey3)
    // Passing no keys expects an empty result, so no issue is breached yet.
    assertJQLResult("\"Time to resolution\" = breached()")

    assertJQLResult("\"Time to resolution\" = running() ORDER BY \"Time to resolution\" ASC", issueKey2)
    assertJQLResult("\"Time to resolution\" = running()", issueKey2)

    assertJQLResult("\"Time to resolution\" != paused() ORDER BY \"Time to resolution\" ASC", issueKey2, issueKey3)
    assertJQLResult("\"Time to resolution\" != paused() ORDER BY \"Time to resolution\" DESC", issueKey3, issueKey2)
    assertJQLResult("\"Time to resolution\" = paused() ORDER BY \"Time to resolution\" ASC", issueKey1)
    assertJQLResult("\"Time to resolution\" = paused()", issueKey1)

    assertJQLResult("\"Time to resolution\" != running() ORDER BY \"Time to resolution\" ASC", issueKey1, issueKey3)
    assertJQLResult("\"Time to resolution\" != running() ORDER BY \"Time to resolution\" DESC", issueKey3, issueKey1)

    assertJQLResult("\"Time to resolution\" = completed() ORDER BY \"Time to resolution\" ASC", issueKey3)
    assertJQLResult("\"Time to resolution\" = completed()", issueKey3)

    assertJQLResult("\"Time to resolution\" != completed() ORDER BY \"Time to resolution\" ASC", issueKey2, issueKey1)
    assertJQLResult("\"Time to resolution\" != completed()", issueKey2, issueKey1)

    // Only membership and count are checked here, not order.
    assertJQLResultUnordered("\"Time to resolution\" > remaining(1h)", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" > 1h", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" > remaining(2h36m)", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" > 2h36m", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" > remaining(1m)", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" > 1m", issueKey1, issueKey2)

    assertJQLResultUnordered("\"Time to resolution\" < remaining(96h)", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" < 96h", issueKey1, issueKey2)
    assertJQLResultUnordered("\"Time to resolution\" < remaining(1h)")
    assertJQLResultUnordered("\"Time to resolution\" < 1h")
    // Zero remaining time matches nothing, since no running or paused issue has breached.
    assertJQLResultUnordered("\"Time to resolution\" < remaining(0)")
    assertJQLResultUnordered("\"Time to resolution\" < 0")

    assertJQLResultUnordered("\"Time to resolution\" > elapsed(0)", issueKey1, issueKey2)

    // Every goal is given a duration of Option.some(1L), so the running and paused issues exceed
    // it; issueKey3 is completed and is not expected among the breached.
    goalClient.updateAll(kudosKey, 1, new GoalsRequest(all.map(gr => new GoalRequest(Option.some(gr.getId), gr.getJqlQuery, Option.some(1L), Option.none(), gr.isDefaultGoal)).asJava))
    queueServiceDesk(kudosKey)

    waitUntilConsistencyOk(kudosKey)
    assertJQLResultUnordered("\"Time to resolution\" = breached()", issueKey1, issueKey2)
  }

  /**
   * The count is checked first, so iterator.next() cannot run past the end. For example, expecting
   * (A, B) against results [A, B] passes, but against [B, A] it fails at the first key.
   */
  private def assertJQLResult(jql: String, keys: String*) = {
    val issues = searchIssues(jql)
    issues.size() shouldBe keys.size
    val iterator: java.util.Iterator[Issue] = issues.iterator()
    keys.foreach(key => iterator.next().key shouldBe key)
    issues
  }

  /**
   * Each expected key must appear in the result, and the total counts must match.
   */
  private def assertJQLResultUnordered(jql: String, keys: String*) = {
    val issues = searchIssues(jql)
    issues.size() shouldBe keys.size
    keys.foreach(key => assert(issues.asScala.map(_.key).contains(key)))
    issues
  }

  /**
   * A count mismatch fails at once and is not retried; only a wrong order is retried. It sleeps
   * 200 ms per failed try and throws TimeoutException once WAIT_TIMEOUT has elapsed, so there are
   * at most about 1500 sleeps before giving up.
   */
  private def waitJQLResult(jql: String, keys: String*): Unit = {
    val startTime = System.currentTimeMillis()

    var isOk: Boolean = false

    do {
      val issues = searchIssues(jql)
      issues.size() shouldBe keys.size
      val iterator: java.util.Iterator[Issue] = issues.iterator()
      isOk = true
      keys.foreach(key => if (iterator.next().key != key) isOk = false)

      if (!isOk) {
        Thread.sleep(200)
      }

      if(!isOk && System.currentTimeMillis() - startTime >= WAIT_TIMEOUT) {
        throw new TimeoutException()
      }
    } while (!isOk)
  }

}
