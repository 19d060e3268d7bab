/*
 * Integration test that exercises a service desk's SLA time-metric REST operations together with
 * working-hours calendars. Before each test the Kudos service desk is set up. The test then
 * creates two calendars and a metric whose goals use the first calendar. It updates that metric to
 * new conditions and to goals on the second calendar, re-reads it, and deletes it. The metric
 * count is checked throughout: one at the start, two after the metric is created, and one again
 * after deletion. The steps must run in this order, because the update and delete reuse ids
 * returned by earlier calls.
 */
package it.com.tormevex.servicedesk.rest

import java.util

import com.atlassian.fugue.Option
import com.atlassian.jira.plugin.workinghours.test.client._
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricDefinitionClient
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest
import com.atlassian.servicedesk.webtest.json.models.sla.GoalResponse
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricConfigRequest
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionEntry
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers.beLike
import org.junit.Assert._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class ServiceDeskSlaCalendarTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with ServiceDeskAdminClient with ServiceDeskDataRestore with KudosTestData {

  /**
   * Both clients are built from the same environmentData, so they target the same instance as the
   * rest fixture.
   */
  val timeMetricDefinitionClient = new TimeMetricDefinitionClient(environmentData)
  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)
  // Runs setupKudosServiceDesk ahead of every test; the test's baseline of exactly one existing
  // time metric depends on the state this leaves.
  before {
    setupKudosServiceDesk()
  }

  /**
   * Converts hours to milliseconds: h(9) = 9 * 3,600,000 = 32,400,000 and h(17) = 61,200,000, the
   * bounds used for every working day below.
   */
  def h(hours: Long) : Long = hours * 60 * 60 * 1000
  val calendarClient = new CalendarClient(environmentData)

  /**
   * Carries the four values copied, in the same order, into a TimeMetricDefinitionEntry, so one
   * value serves both to build requests and to build expected entries.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)

  /**
   * Returns one entry per argument, in argument order; called with no arguments it returns an
   * empty list.
   */
  private def buildDefinition(metadatas: ConditionMetadata*) : List[TimeMetricDefinitionEntry] = {
    var conditionsList = List[TimeMetricDefinitionEntry]()

    for (conditionMetadata <- metadatas) {
      // Appending with ++= rebuilds the immutable list on each pass, which keeps insertion order
      // at the cost of copying.
      conditionsList ++= List(buildDefinitionEntry(conditionMetadata))
    }

    conditionsList
  }

  /**
   * Builds a new entry on every call. Matches against server responses therefore rely on equals,
   * never on identity.
   */
  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry = {
    new TimeMetricDefinitionEntry(metadata.pluginKey, metadata.factoryKey, metadata.conditionId, metadata.name)
  }

  /**
   * Passes if at least one element is == to the entry; in Scala that calls equals. Duplicates and
   * position are not checked, which is why the callers also assert list sizes.
   */
  private def assertContains(list: util.List[TimeMetricDefinitionEntry], entry: TimeMetricDefinitionEntry) = {
    assertTrue("Unable to find definition entry", list.asScala.count(l =>
      l == entry) > 0)
  }

  /**
   * These are defs, so each use builds a fresh ConditionMetadata; as a case class, two instances
   * with the same fields are equal.
   */
  private def HitCondIssueCreated = ConditionMetadata("com.atlassian.servicedesk", "issue-created-sla-condition-factory", "issue-created-hit-condition", "Issue Created")
  private def HitCondResolutionSet = ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-set-hit-condition", "Resolution: Set")
  private def HitCondResolutionCleared = ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-cleared-hit-condition", "Resolution: Cleared")
  private def MatchCondStatusInProgress = ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "3", "Status: In Progress")
  private def HitCondStatusClosed = ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "6", "Entered Status: Closed")

  test("Get Create Modify Delete Time Metrics") {
    // The rest fixture and the agent SLA client are switched to the same user separately; both
    // calls are needed before the first request.
    rest.asPatricia()
    serviceDeskAgentSlaClient.as("patricia")
    var existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    // Baseline count, compared with later counts to detect the create and delete.
    existingMetrics.getTimeMetrics.size() should equal(1)

    val calendar: Calendar = new Calendar()
    calendar.name = "Test Calendar"
    calendar.timezoneId = "Australia/Sydney"
    // The context map links the calendar to this service desk by its id as a string under the
    // "owner" and "id" keys.
    calendar.context = new util.HashMap[String, String](Map("owner" -> "com.atlassian.servicedesk", "id" -> serviceDeskId.toString).asJava)
    // Seven working days, each spanning h(9) to h(17).
    calendar.workingTimes = new util.ArrayList[WorkingTime](List(
      new WorkingTime("monday", h(9), h(17)),
      new WorkingTime("tuesday", h(9), h(17)),
      new WorkingTime("wednesday", h(9), h(17)),
      new WorkingTime("thursday", h(9), h(17)),
      new WorkingTime("friday", h(9), h(17)),
      new WorkingTime("saturday", h(9), h(17)),
      new WorkingTime("sunday", h(9), h(17))
    ).asJava)
    // The same Calendar object is renamed and posted again, so the second calendar differs only by
    // name. The returned c and c2 supply the ids used by the goals.
    val c: Calendar = calendarClient.create(calendar)
    calendar.name = "Second Calendar"
    val c2: Calendar = calendarClient.create(calendar)

    // Arguments are the start, pause and stop lists, in that order, as the later
    // getStart/getPause/getStop checks show; pause is empty here.
    val timeMetricDefinition: TimeMetricDefinitionRequest = new TimeMetricDefinitionRequest(
      buildDefinition(
        HitCondIssueCreated
      ).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(
        HitCondResolutionSet
      ).asJava)

    // Two goals on calendar c, each created without an id. The first applies to "priority =
    // Blocker" with a 2-hour target (7,200,000 ms) and its flag set to false. The second has an
    // empty query, no duration and its flag set to true.
    val timeMetricGoals: java.util.List[GoalRequest] = List(
      new GoalRequest(Option.none(), "priority = Blocker", Option.some(1000L * 60 * 60 * 2), Option.some(c.id), false),
      new GoalRequest(Option.none(), "", Option.none(), Option.some(c.id), true)).asJava
    val metricConfig: MetricConfigRequest = new MetricConfigRequest(
      Option.some(timeMetricDefinition),
      Option.some(timeMetricGoals))
    val createMetricRequest: MetricRequest = new MetricRequest(Option.none(), Option.some("My New Metric"), Option.some(metricConfig))

    val createdMetric: TimeMetricEntry = serviceDeskAgentSlaClient.createTimeMetric(kudosKey, createMetricRequest)

    // Requests are sent with kudosKey, but the expected entry carries renamedKudosKey.
    createdMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))

    // Exact sizes together with assertContains confirm that each list holds only the expected
    // conditions.
    createdMetric.getConfig.getDefinition.getStart.size() should equal(1)
    createdMetric.getConfig.getDefinition.getPause.size() should equal(0)
    createdMetric.getConfig.getDefinition.getStop.size() should equal(1)

    assertContains(createdMetric.getConfig.getDefinition.getStart, buildDefinitionEntry(HitCondIssueCreated))
    assertContains(createdMetric.getConfig.getDefinition.getStop, buildDefinitionEntry(HitCondResolutionSet))

    // Goals are compared by index, so the response is expected to list goals in request order.
    createdMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Blocker", Option.some(1000L * 60 * 60 * 2), Option.some(c.id), false))
    createdMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(-1, "", Option.none(), Option.some(c.id), true))

    // The update reuses the created metric's id and name. Start gains Resolution Cleared, pause
    // gains In Progress, and stop becomes Closed. The first goal is new ("priority = Critical", 1
    // hour = 3,600,000 ms). The second carries the id of the created second goal but now has 2
    // hours; both goals move to c2.
    val updateMetricRequest: MetricRequest = new MetricRequest(
      Option.some(createdMetric.getId),
      Option.some(createMetricRequest.getName),
      Option.some(new MetricConfigRequest(
        Option.some(new TimeMetricDefinitionRequest(buildDefinition(HitCondIssueCreated, HitCondResolutionCleared).asJava,
          buildDefinition(MatchCondStatusInProgress).asJava,
          buildDefinition(HitCondStatusClosed).asJava)),
        Option.some(List(new GoalRequest(Option.none(), "priority = Critical", Option.some(1000L * 60 * 60 * 1), Option.some(c2.id), false),
          new GoalRequest(Option.some(createdMetric.getConfig.getGoals().get(1).asInstanceOf[GoalResponse].getId), "", Option.some(1000L * 60 * 60 * 2), Option.some(c2.id), true)).asJava))))

    // The response from the update is checked directly with the same size and membership
    // assertions.
    val updatedMetric = serviceDeskAgentSlaClient.updateTimeMetric(kudosKey, updateMetricRequest)
    updatedMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))
    updatedMetric.getConfig.getDefinition.getStart.size() should equal(2)
    updatedMetric.getConfig.getDefinition.getPause.size() should equal(1)
    updatedMetric.getConfig.getDefinition.getStop.size() should equal(1)

    assertContains(updatedMetric.getConfig.getDefinition.getStart, buildDefinitionEntry(HitCondIssueCreated))
    assertContains(updatedMetric.getConfig.getDefinition.getStart, buildDefinitionEntry(HitCondResolutionCleared))
    assertContains(updatedMetric.getConfig.getDefinition.getPause, buildDefinitionEntry(MatchCondStatusInProgress))
    assertContains(updatedMetric.getConfig.getDefinition.getStop, buildDefinitionEntry(HitCondStatusClosed))

    updatedMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Critical", Option.some(1000L * 60 * 60 * 1), Option.some(c2.id), false))
    // The expected id is the original second goal's id, so that goal must keep its identity
    // through the update.
    updatedMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(createdMetric.getConfig.getGoals().get(1).asInstanceOf[GoalResponse].getId, "", Option.some(1000L * 60 * 60 * 2), Option.some(c2.id), true))

    // A separate GET confirms that the updated configuration was stored, not only echoed back in
    // the update response.
    val retrievedMetric = serviceDeskAgentSlaClient.getTimeMetric(kudosKey, createdMetric.getId)
    retrievedMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))
    retrievedMetric.getConfig.getDefinition.getStart.size() should equal(2)
    retrievedMetric.getConfig.getDefinition.getPause.size() should equal(1)
    retrievedMetric.getConfig.getDefinition.getStop.size() should equal(1)

    assertContains(retrievedMetric.getConfig.getDefinition.getStart, buildDefinitionEntry(HitCondIssueCreated))
    assertContains(retrievedMetric.getConfig.getDefinition.getStart, buildDefinitionEntry(HitCondResolutionCleared))
    assertContains(retrievedMetric.getConfig.getDefinition.getPause, buildDefinitionEntry(MatchCondStatusInProgress))
    assertContains(retrievedMetric.getConfig.getDefinition.getStop, buildDefinitionEntry(HitCondStatusClosed))

    retrievedMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Critical", Option.some(1000L * 60 * 60 * 1), Option.some(c2.id), false))
    retrievedMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(createdMetric.getConfig.getGoals().get(1).asInstanceOf[GoalResponse].getId, "", Option.some(1000L * 60 * 60 * 2), Option.some(c2.id), true))

    // Expect two metrics: the baseline one plus the one created here.
    existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    existingMetrics.getTimeMetrics.size() should equal(2)

    // Deletes by the id of the re-read metric, which equals the id of the created one.
    serviceDeskAgentSlaClient.deleteTimeMetric(kudosKey, retrievedMetric.getId)

    existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    // The count returns to the baseline of one, so the deletion removed only this metric.
    existingMetrics.getTimeMetrics.size() should equal(1)
  }
}
