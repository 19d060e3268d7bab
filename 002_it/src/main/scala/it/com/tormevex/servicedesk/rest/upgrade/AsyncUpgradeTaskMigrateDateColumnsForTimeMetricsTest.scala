/*
 * Integration test checking that SLA consistency state survives the async upgrade task that
 * migrates time-metric date columns. It seeds two issues, adds conditions to an existing metric so
 * consistency goes stale, then queues recalculation and waits until it is current again. After
 * running every async upgrade task, it checks that the named task's history records a start and a
 * completion and that consistency is still current. A metric created afterwards must still make
 * consistency go stale and recover, showing change tracking works after the migration.
 */
package it.com.tormevex.servicedesk.rest.upgrade

import com.atlassian.servicedesk.webtest.json.models.sla.{ConditionResponse, TimeMetricResponse}

import com.atlassian.servicedesk.webtest.client.{SlaConsistencyClient, _}
import com.atlassian.servicedesk.webtest.client.sla.{TimeMetricClient, TimeMetricDefinitionClient}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AsyncUpgradeTaskMigrateDateColumnsForTimeMetricsTest extends ServiceDeskFunSuite
  with RestSupport with ServiceDeskTestMatcher with SlaConsistencyClient with AsyncUpgradeTaskClient
  with ABPLicenseEnabledData with ServiceDeskDataRestore {

  val timeMetricDefinitionClient = new TimeMetricDefinitionClient(environmentData)
  val timeMetricClient = new TimeMetricClient(environmentData)


  test("Upgrade task still reports SLA consistency state up to date, as expected") {
    rest.asAdmin()
    // Create some real SLA data (one metric, two issues)
    timeMetricDefinitionClient.as("admin")
    timeMetricClient.as("admin")
    backdoor.issues().createIssue(ONE_KEY, "TEST ISSUE")
    backdoor.issues().createIssue(ONE_KEY, "TEST ISSUE2")

    // Baseline must be true so that the later false can only come from the condition changes.
    getConsistencyData(ONE_KEY).upToDate should be(true)

    val metric: TimeMetricResponse = timeMetricClient.getTimeMetric(ONE_KEY, 2)

    val availableHitConditions: java.util.List[ConditionResponse] = timeMetricDefinitionClient.getAvailableHitConditions(ONE_KEY)
    // Takes the first available hit condition; an empty list makes java.util.List.get throw.
    val hitCondition = availableHitConditions.get(0)

    // The same condition serves as both Start and Stop; these edits are what the false check below
    // depends on.
    timeMetricDefinitionClient.addMetricCondition(ONE_KEY, metric.getId,
        hitCondition.getPluginKey,
        hitCondition.getFactoryKey,
        hitCondition.getConditionId,
        "Start")
    timeMetricDefinitionClient.addMetricCondition(ONE_KEY, metric.getId,
        hitCondition.getPluginKey,
        hitCondition.getFactoryKey,
        hitCondition.getConditionId,
        "Stop")

    getConsistencyData(ONE_KEY).upToDate should be(false)
    // Staleness is only cleared after the desk is queued and the wait finishes.
    queueServiceDesk(ONE_KEY)
    waitUntilConsistencyOk(ONE_KEY)

    getConsistencyData(ONE_KEY).upToDate should be(true)
    // Now execute the upgrade Task to check if it works fine
    runAllAsyncUpgradeTasks()
    val upgradeTasksResponse2 = getAsyncUpgradeTasksExecutionsHistory()

    // Sorting puts "COMPLETED" before "STARTED", so this expects exactly one record of each for
    // this task, in any stored order.
    upgradeTasksResponse2.asyncUpgradeTaskResponses.filter(_.upgradeTaskName == "AsyncUpgradeTaskMigrateDateColumnsForTimeMetrics").map(x => x.status).sorted should be(List("COMPLETED", "STARTED"))
    getConsistencyData(ONE_KEY).upToDate should be(true)


    // Filter consistency for metrics changed after
    val metric2: TimeMetricResponse = timeMetricClient.createTimeMetricByFieldName(ONE_KEY, "totoMetricAfter", "totoCf")
    timeMetricDefinitionClient.addMetricCondition(ONE_KEY, metric2.getId,
      hitCondition.getPluginKey,
      hitCondition.getFactoryKey,
      hitCondition.getConditionId,
      "Start")
    timeMetricDefinitionClient.addMetricCondition(ONE_KEY, metric2.getId,
      hitCondition.getPluginKey,
      hitCondition.getFactoryKey,
      hitCondition.getConditionId,
      "Stop")
    getConsistencyData(ONE_KEY).upToDate should be(false)
    queueServiceDesk(ONE_KEY)
    waitUntilConsistencyOk(ONE_KEY)

    getConsistencyData(ONE_KEY).upToDate should be(true)


  }

}
