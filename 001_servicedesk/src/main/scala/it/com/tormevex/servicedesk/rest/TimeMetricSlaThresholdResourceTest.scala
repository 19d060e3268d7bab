/*
 * Integration tests for the REST API that manages SLA thresholds on time metrics, driven through
 * SlaThresholdClient against restored test data. The tests read, add and remove thresholds, either
 * for one metric or for every metric in the service desk, and switch users on both `rest` and each
 * client via `as` to check 403 and 400 rejections. SlaConsistencyTaskClient is queued and awaited
 * before each change so the service desk starts up to date, and every successful change is then
 * expected to mark it not up to date.
 */
package it.com.tormevex.servicedesk.rest

import java.util
import java.util.concurrent.TimeUnit

import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient
import com.atlassian.servicedesk.webtest.client.sla.threshold.SlaThresholdClient
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest
import com.atlassian.servicedesk.webtest.json.models.sla.agent._
import com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdConfigurationResponse
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

@RunWith(classOf[JUnitRunner])
class TimeMetricSlaThresholdResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with BaseTestData with ServiceDeskDataRestore {

  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)
  val slaThresholdClient = new SlaThresholdClient(environmentData)
  val consistencyTaskClient = new SlaConsistencyTaskClient(environmentData)
  /**
   * Remaining times are in milliseconds: 60 min is 3,600,000, 30 min is 1,800,000, zero stays 0
   * and 120 min is 7,200,000. The first three make up the default list; the two-hour value is the
   * one added and removed.
   */
  val DUE_SOON_REMAINING_TIME = Duration(60, TimeUnit.MINUTES).toMillis
  val AT_RISK_REMAINING_TIME = Duration(30, TimeUnit.MINUTES).toMillis
  val BREACHED_REMAINING_TIME = Duration.Zero.toMillis
  val TWO_HOURS_REMAINING_TIME = Duration(120, TimeUnit.MINUTES).toMillis

  /**
   * Builds a metric whose first condition list holds the issue-created condition, whose second
   * list is empty and whose third holds the resolution-set condition. It has two goals: a one-hour
   * goal for the query "priority = Blocker", and one with an empty query, no duration and its
   * final flag set to true. The created metric is returned from the service desk SDKey.
   */
  private def addNewTimeMetric(metricName: String): TimeMetricEntry = {
    val timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List().asJava,
      buildDefinition(HitCondResolutionSet).asJava)

    val timeMetricGoals: java.util.List[GoalRequest] = List(
      new GoalRequest(io.atlassian.fugue.Option.none(), "priority = Blocker", io.atlassian.fugue.Option.some(Duration(1, TimeUnit.HOURS).toMillis), io.atlassian.fugue.Option.none(), false),
      new GoalRequest(io.atlassian.fugue.Option.none(), "", io.atlassian.fugue.Option.none(), io.atlassian.fugue.Option.none(), true)).asJava

    val metricConfig = new MetricConfigRequest(io.atlassian.fugue.Option.some(timeMetricDefinition), io.atlassian.fugue.Option.some(timeMetricGoals))
    val createMetricRequest = new MetricRequest(io.atlassian.fugue.Option.none(), io.atlassian.fugue.Option.some(metricName), io.atlassian.fugue.Option.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetric(SDKey, createMetricRequest)
  }

  /**
   * Each entry is prepended with :::=, so the result is in reverse argument order; for example,
   * (A, B) yields List(B, A). No arguments yield an empty list.
   */
  private def buildDefinition(metadatas: ConditionMetadata*): List[TimeMetricDefinitionEntry] = {
    var conditionsList: List[TimeMetricDefinitionEntry] = List()
    metadatas.foreach(conditionMetadata => {
      conditionsList :::= List(buildDefinitionEntry(conditionMetadata))
    })
    conditionsList
  }

  /**
   * Copies the four metadata fields onto the builder; no field is checked or defaulted here.
   */
  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry = {
    TimeMetricDefinitionEntry.builder()
      .setPluginKey(metadata.pluginKey)
      .setFactoryKey(metadata.factoryKey)
      .setConditionId(metadata.conditionId)
      .setName(metadata.name)
      .build()
  }

  /**
   * A def, so each reference builds a new ConditionMetadata value.
   */
  private def HitCondIssueCreated: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "issue-created-sla-condition-factory", "issue-created-hit-condition", "Issue Created")

  private def HitCondResolutionSet: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-set-hit-condition", "Resolution: Set")

  private def MatchCondStatusOpen: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "1", "Status: Open")

  /**
   * Plain holder of the four keys copied by buildDefinitionEntry.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)

  // Unlike the later tests, this one checks positions without sorting, so the endpoint must return
  // metric 1's thresholds ordered 60, 30, then 0 minutes.
  test("Sync upgrade tasks all run gives the default thresholds list for a previously existing time metric") {
    rest.asPatricia()
    slaThresholdClient.as("patricia")
    val thresholds = slaThresholdClient.getThresholds(SDKey, 1).asScala.toList

    thresholds.size should be(3)
    thresholds(0).getRemainingTime should be(DUE_SOON_REMAINING_TIME)
    thresholds(1).getRemainingTime should be(AT_RISK_REMAINING_TIME)
    thresholds(2).getRemainingTime should be(BREACHED_REMAINING_TIME)
  }

  test("Add/remove threshold for a single time metric") {
    // Sorts remaining times ascending, so the response order does not matter; for example,
    // [3,600,000, 7,200,000, 0, 1,800,000] sorts to [0, 1,800,000, 3,600,000, 7,200,000]. With
    // defaultOnly, exactly the three defaults must be present.
    def assertThresholds(thresholdsJava: util.List[SlaThresholdConfigurationResponse], defaultOnly: Boolean) = {
      val thresholds = thresholdsJava.asScala.toList
      val size = if (defaultOnly) 3 else 4

      thresholds.size should be(size)
      val sorted = thresholds.map(threshold => threshold.getRemainingTime).sorted

      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) sorted(3) should be(TWO_HOURS_REMAINING_TIME)
    }

    // Running consistency first ensures the later isUpToDate false comes from the threshold change
    // itself.
    rest.asAshton()
    consistencyTaskClient.as("admin")
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 1), true)

    rest.asWaldo()
    slaThresholdClient.as("waldo")
    // waldo's add must be rejected with 403.
    slaThresholdClient.addThresholdWithError(SDKey, 1, TWO_HOURS_REMAINING_TIME, 403)

    rest.asPatricia()
    slaThresholdClient.as("patricia")
    // Adding 30 minutes, a value already in the default list, must be rejected with 400.
    slaThresholdClient.addThresholdWithError(SDKey, 1, AT_RISK_REMAINING_TIME, 400)

    // addThreshold returns the updated list, which must now hold four entries.
    assertThresholds(slaThresholdClient.addThreshold(SDKey, 1, TWO_HOURS_REMAINING_TIME), false)
    consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(false)

    // Restoring consistency here makes the not-up-to-date check after removal meaningful.
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    rest.asWaldo()
    slaThresholdClient.as("waldo")
    slaThresholdClient.removeThresholdWithError(SDKey, 1, TWO_HOURS_REMAINING_TIME, 403)

    rest.asPatricia()
    slaThresholdClient.as("patricia")
    // Removing the 30-minute value is expected to fail with 400, leaving the defaults in place.
    slaThresholdClient.removeThresholdWithError(SDKey, 1, AT_RISK_REMAINING_TIME, 400)

    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    // Removing the added two-hour threshold returns the list to the three defaults.
    assertThresholds(slaThresholdClient.removeThreshold(SDKey, 1, TWO_HOURS_REMAINING_TIME), true)
    consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(false)

  }

  test("Add/remove threshold for all time metrics in a service desk") {

    // Same check as in the single-metric test: sorted remaining times, three defaults, plus the
    // two-hour value when defaultOnly is false.
    def assertThresholds(thresholdsJava: util.List[SlaThresholdConfigurationResponse], defaultOnly: Boolean) = {
      val thresholds = thresholdsJava.asScala.toList
      val size = if (defaultOnly) 3 else 4

      thresholds.size should be(size)
      val sorted = thresholds.map(threshold => threshold.getRemainingTime).sorted

      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) sorted(3) should be(TWO_HOURS_REMAINING_TIME)
    }

    rest.asPatricia()
    slaThresholdClient.as("patricia")
    consistencyTaskClient.as("admin")
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    // Metrics 1, 2 and 3 must all start with only the defaults.
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 1), true)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 2), true)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 3), true)

    // waldo's bulk add must be rejected with 403, so metrics 1 to 3 still hold only the defaults
    // afterwards.
    rest.executeAsUser("waldo", "waldo", () => {
      slaThresholdClient.as("waldo")
      slaThresholdClient.addThresholdForAllTimeMetricsWithError(SDKey, TWO_HOURS_REMAINING_TIME, 403)
    })

    // The block left the client acting as waldo, so it is switched back before the bulk add that
    // is expected to succeed.
    slaThresholdClient.as("patricia")
    slaThresholdClient.addThresholdForAllTimeMetrics(SDKey, TWO_HOURS_REMAINING_TIME)

    assertThresholds(slaThresholdClient.getThresholds(SDKey, 1), false)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 2), false)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 3), false)
    // Ensure consistency for all metrics was marked as false
    consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(false)

    // Consistency is restored so the check after the bulk removal reflects that removal.
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    // A successful bulk removal takes the two-hour threshold off all three metrics.
    slaThresholdClient.removeThresholdForAllTimeMetrics(SDKey, TWO_HOURS_REMAINING_TIME)

    assertThresholds(slaThresholdClient.getThresholds(SDKey, 1), true)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 2), true)
    assertThresholds(slaThresholdClient.getThresholds(SDKey, 3), true)
    // Ensure consistency for all metrics was marked as false
    consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(false)
  }

}
