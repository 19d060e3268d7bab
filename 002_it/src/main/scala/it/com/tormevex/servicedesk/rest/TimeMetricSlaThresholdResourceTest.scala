/*
 * Integration tests for the REST endpoints that hold remaining-time thresholds for service desk
 * time metrics, run against restored test data. Each test switches the acting user through the
 * rest helper and drives the server with the mixed-in client traits. One upgrade task fills in the
 * default thresholds, either alone or together with all pending async tasks. The tests then add
 * and remove an extra two-hour threshold, check the 403 and 400 error paths, and use the
 * consistency client to show that each change marks the desk's SLA data out of date until it is
 * queued and reprocessed.
 */
package it.com.tormevex.servicedesk.rest

import java.util.concurrent.TimeUnit

import com.atlassian.servicedesk.webtest.client.{ServiceDeskAgentSlaClient, SlaConsistencyClient, SlaThresholdClient}
import com.atlassian.servicedesk.webtest.json.models._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.DeprecatedServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport

import scala.concurrent.duration._

class TimeMetricSlaThresholdResourceTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with SlaThresholdClient
    with AsyncUpgradeTaskClient
    with SlaConsistencyClient
    with ServiceDeskAgentSlaClient
    with BaseTestData
    with DeprecatedServiceDeskDataRestore {

  /**
   * Passed to runIndependentUpgradeTaskByClassName so that only the threshold migration runs, not
   * every pending async task.
   */
  val TIME_METRIC_FOR_SLA_THRESHOLDS_UPGRADE_TASK_CLASS_NAME = "AsyncUpgradeTaskMigrateTimeMetricsForSlaThresholds"
  /**
   * Remaining times are in milliseconds: 60 minutes is 3,600,000, 30 minutes is 1,800,000, zero is
   * 0 and 120 minutes is 7,200,000. The first three are the defaults the tests expect; the
   * two-hour value is the extra threshold added and removed.
   */
  val DUE_SOON_REMAINING_TIME = Duration(60, TimeUnit.MINUTES).toMillis
  val AT_RISK_REMAINING_TIME = Duration(30, TimeUnit.MINUTES).toMillis
  val BREACHED_REMAINING_TIME = Duration.Zero.toMillis
  val TWO_HOURS_REMAINING_TIME = Duration(120, TimeUnit.MINUTES).toMillis

  /**
   * Creates a time metric that starts on issue creation and stops when a resolution is set, with
   * no conditions in between (Nil). It has a one-hour goal for Blocker priority and a second goal
   * with an empty query, no duration and true in its last field. The created entry is returned so
   * callers can read its id.
   */
  private def addNewTimeMetric(metricName: String): TimeMetricEntry = {
    val timeMetricDefinition: TimeMetricDefinitionRequest = TimeMetricDefinitionRequest(buildDefinition(HitCondIssueCreated), Nil, buildDefinition(HitCondResolutionSet))
    val timeMetricGoals = List(GoalRequest(None, "priority = Blocker", Some(Duration(1, TimeUnit.HOURS).toMillis), None, false), GoalRequest(None, "", None, None, true))
    val metricConfig: MetricConfigRequest = MetricConfigRequest(Definition = Some(timeMetricDefinition), Goals = Some(timeMetricGoals))
    val createMetricRequest: MetricRequest = MetricRequest(MetricType = None, Name = Some(metricName), Config = Some(metricConfig))

    createTimeMetric(SDKey, createMetricRequest)
  }

  /**
   * Each entry is prepended with :::=, so the list comes out in reverse argument order:
   * buildDefinition(A, B) gives List(B, A). Every call here passes a single condition, so order
   * does not matter yet.
   */
  private def buildDefinition(metadatas: ConditionMetadata*) = {
    var conditionsList = List.empty[TimeMetricDefinitionEntry]
    metadatas.foreach { conditionMetadata =>
      conditionsList :::= List(buildDefinitionEntry(conditionMetadata))
    }

    conditionsList
  }

  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry = {
    TimeMetricDefinitionEntry(
      metadata.pluginKey,
      metadata.factoryKey,
      metadata.conditionId,
      metadata.name
    )
  }

  /**
   * Plain carrier for the four identifiers of a condition, copied field by field into a
   * TimeMetricDefinitionEntry.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)

  private def HitCondIssueCreated: ConditionMetadata = {
    ConditionMetadata(
      "com.atlassian.servicedesk",
      "issue-created-sla-condition-factory",
      "issue-created-hit-condition",
      "Issue Created"
    )
  }

  private def HitCondResolutionSet: ConditionMetadata = {
    ConditionMetadata(
      "com.atlassian.servicedesk",
      "resolution-sla-condition-factory",
      "resolution-set-hit-condition",
      "Resolution: Set"
    )
  }

  private def MatchCondStatusOpen: ConditionMetadata = {
    ConditionMetadata(
      "com.atlassian.servicedesk",
      "status-sla-condition-factory",
      "1",
      "Status: Open"
    )
  }

  before {
  }

  // Metric id 1 already exists in the restored data; before the migration runs, it has no
  // thresholds.
  test ("Async upgrade task has not run yet gives empty thresholds list") {
    rest asPatricia()
    val thresholds = getThresholds(SDKey, 1)
    thresholds should be (empty)
  }

  test ("Async upgrade tasks all run gives the default thresholds list for a previously existing time metric") {
    rest asAshton()
    val thresholdsOld = getThresholds(SDKey, 1)
    thresholdsOld should be (empty)

    runAllAsyncUpgradeTasks()

    rest asPatricia()
    val thresholds = getThresholds(SDKey, 1)
    // Before sorting, the response lists thresholds by descending remaining time: 60 minutes, then
    // 30, then zero.
    thresholds.size should be (3)
    thresholds(0).remainingTime should be (DUE_SOON_REMAINING_TIME)
    thresholds(1).remainingTime should be (AT_RISK_REMAINING_TIME)
    thresholds(2).remainingTime should be (BREACHED_REMAINING_TIME)
  }

  // A metric created through REST gets the three defaults straight away. Running the upgrade
  // afterwards must leave exactly three, not add a second set.
  test ("Async upgrade tasks all run gives the default thresholds list for a newly created time metric (in this case the date column has a date of 1970-01-01:00-00-00 instead of null)") {
    rest asAshton()
    val createdTimeMetric = addNewTimeMetric("1st time metric")
    var thresholds = getThresholds(SDKey, createdTimeMetric.id)
    thresholds.size should be (3)
    thresholds(0).remainingTime should be (DUE_SOON_REMAINING_TIME)
    thresholds(1).remainingTime should be (AT_RISK_REMAINING_TIME)
    thresholds(2).remainingTime should be (BREACHED_REMAINING_TIME)

    runAllAsyncUpgradeTasks()

    rest asPatricia()
    thresholds = getThresholds(SDKey, createdTimeMetric.id)
    thresholds.size should be (3)
    thresholds(0).remainingTime should be (DUE_SOON_REMAINING_TIME)
    thresholds(1).remainingTime should be (AT_RISK_REMAINING_TIME)
    thresholds(2).remainingTime should be (BREACHED_REMAINING_TIME)
  }

  test ("Async upgrade task independently run gives the default thresholds list") {
    rest asAshton()
    var thresholds = getThresholds(SDKey, 1)
    thresholds.size should be (0)

    runIndependentUpgradeTaskByClassName(TIME_METRIC_FOR_SLA_THRESHOLDS_UPGRADE_TASK_CLASS_NAME)

    rest asPatricia()
    thresholds = getThresholds(SDKey, 1)
    thresholds.size should be (3)
    thresholds(0).remainingTime should be (DUE_SOON_REMAINING_TIME)
    thresholds(1).remainingTime should be (AT_RISK_REMAINING_TIME)
    thresholds(2).remainingTime should be (BREACHED_REMAINING_TIME)
  }

  test ("Add/remove threshold for a single time metric") {
    rest asAshton()
    val thresholds = getThresholds(SDKey, 1)
    thresholds.size should be(0)

    runIndependentUpgradeTaskByClassName(TIME_METRIC_FOR_SLA_THRESHOLDS_UPGRADE_TASK_CLASS_NAME)

    // Queuing the desk and waiting for consistency gives a known up-to-date baseline, so the later
    // upToDate false check can only come from the threshold change.
    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)
    assertThresholds(getThresholds(SDKey, 1), defaultOnly = true)

    rest asWaldo()
    // A user without permission is refused with 403 before the value is validated.
    addThresholdWithError(SDKey, 1, TWO_HOURS_REMAINING_TIME, 403)

    rest asPatricia()
    // Thirty minutes is already a default threshold, so adding it again is expected to fail with
    // 400. The accepted add returns the full list, now four entries.
    addThresholdWithError(SDKey, 1, AT_RISK_REMAINING_TIME, 400)
    assertThresholds(addThreshold(SDKey, 1, TWO_HOURS_REMAINING_TIME), defaultOnly = false)

    // Adding a threshold marks the SLA data out of date; reprocessing must run before the remove
    // steps.
    getConsistencyData(SDKey).upToDate should be(false)
    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)

    rest asWaldo()
    removeThresholdWithError(SDKey, 1, TWO_HOURS_REMAINING_TIME, 403)

    rest asPatricia()
    // Removing the 30-minute value is expected to fail with 400 while the added two-hour one can
    // be removed.
    removeThresholdWithError(SDKey, 1, AT_RISK_REMAINING_TIME, 400)

    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)
    assertThresholds(removeThreshold(SDKey, 1, TWO_HOURS_REMAINING_TIME), defaultOnly = true)
    getConsistencyData(SDKey).upToDate should be(false)

    // Sorts remaining times in ascending order, so the check does not depend on response order.
    // For example, 0, 1,800,000 and 3,600,000 must be followed by 7,200,000 when the extra
    // threshold is present.
    def assertThresholds(thresholds: List[SlaThresholdConfigurationResponse], defaultOnly: Boolean): Unit = {
      val size = if (defaultOnly == true) {
        3
      } else {
        4
      }
      thresholds.size should be(size)
      val sorted = thresholds.map(_.remainingTime).sorted
      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) {
        sorted(3) should be(TWO_HOURS_REMAINING_TIME)
      }
    }
  }

  test ("Add/remove threshold for all time metrics in a service desk") {
    rest asAshton()
    // After the migration, the restored desk has metrics 1, 2 and 3, and each must get the
    // defaults.
    val thresholds = getThresholds(SDKey, 1)
    thresholds.size should be (0)

    runIndependentUpgradeTaskByClassName(TIME_METRIC_FOR_SLA_THRESHOLDS_UPGRADE_TASK_CLASS_NAME)

    rest asPatricia()
    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)
    assertThresholds(getThresholds(SDKey, 1), defaultOnly = true)
    assertThresholds(getThresholds(SDKey, 2), defaultOnly = true)
    assertThresholds(getThresholds(SDKey, 3), defaultOnly = true)

    // Only the wrapped call runs as the other user and expects 403; the calls after it expect
    // success.
    rest.executeAsUser("waldo", "waldo", () =>
      addThresholdForAllTimeMetricsWithError(SDKey, TWO_HOURS_REMAINING_TIME, 403)
    )

    // One call adds the threshold to every metric in the desk, so each of the three now reports
    // four thresholds.
    addThresholdForAllTimeMetrics(SDKey, TWO_HOURS_REMAINING_TIME)
    assertThresholds(getThresholds(SDKey, 1), defaultOnly = false)
    assertThresholds(getThresholds(SDKey, 2), defaultOnly = false)
    assertThresholds(getThresholds(SDKey, 3), defaultOnly = false)
    getConsistencyData(SDKey).upToDate should be(false)

    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)

    // Removing for all metrics brings each back to the three defaults and again leaves the
    // consistency data out of date.
    removeThresholdForAllTimeMetrics(SDKey, TWO_HOURS_REMAINING_TIME)
    assertThresholds(getThresholds(SDKey, 1), defaultOnly = true)
    assertThresholds(getThresholds(SDKey, 2), defaultOnly = true)
    assertThresholds(getThresholds(SDKey, 3), defaultOnly = true)
    getConsistencyData(SDKey).upToDate should be(false)

    def assertThresholds(thresholds: List[SlaThresholdConfigurationResponse], defaultOnly: Boolean): Unit = {
      val size = if (defaultOnly == true) {
        3
      } else {
        4
      }
      thresholds.size should be(size)
      val sorted = thresholds.map(_.remainingTime).sorted
      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) {
        sorted(3) should be(TWO_HOURS_REMAINING_TIME)
      }
    }
  }
}
