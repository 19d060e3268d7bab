/*
 * Runs every async upgrade task as admin, then reads back the execution history and checks it task
 * by task. Entries are grouped by task name and sorted by execution time. Each group must open
 * with STARTED, hold an even number of entries and alternate STARTED with DELAYED or COMPLETED.
 * Statuses are uppercased first, so letter case in the response doesn't matter.
 */
package it.com.tormevex.servicedesk.rest.upgrade

import com.atlassian.servicedesk.webtest.json.models.asyncUpgradeTask.AsyncUpgradeTaskItemResponse
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import org.apache.commons.lang.mutable.MutableInt
import org.apache.commons.lang.StringUtils
import collection.JavaConverters._

class AsyncUpgradeTriggerAllTasksUtil
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData {

  test("Test execute all async upgrade tasks") {
    rest.asAdmin()
    // The history is read only after this trigger, so it should hold this run's entries.
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasks()

    val response           = backdoor.asyncUpgradeTaskClient().getAsyncUpgradeTasksExecutionsHistory()
    val responseStream     = response.getAsyncUpgradeTaskResponses.iterator().asScala.toStream
    responseStream.nonEmpty should be(true)

    val tasks = responseStream.toList.groupBy(f => f.getUpgradeTaskName).mapValues(_.sortBy(f => f.getExecutionDateTime))

    tasks.size should be > 0

    tasks.foreach {
      case (name, list) =>
        println(s"Validating $name");

        list.nonEmpty should be(true)
        StringUtils.upperCase(list.head.getStatus) should be("STARTED")

        // An even count means every STARTED has its closing entry, e.g. four entries make two
        // start/finish pairs.
        list.size % 2 should be(0)

        // Executions alternate: a STARTED entry followed by a DELAYED or COMPLETED one
        val counter = new MutableInt(0)
        list
          .map(
            in =>
              new AsyncUpgradeTaskItemResponse(
                in.getUpgradeTaskName,
                in.getExecutionDateTime,
                StringUtils.upperCase(in.getStatus),
                in.getVersionIntroduced,
                in.getExecutionOutcomeMessage))
          .foreach(res => {
            // Even positions (0, 2, …) must be STARTED and odd positions must be DELAYED or
            // COMPLETED.
            val valid = (res.getStatus == "STARTED" && counter.intValue() % 2 == 0 ||
              res.getStatus == "DELAYED" && counter.intValue() % 2 == 1 ||
              res.getStatus == "COMPLETED" && counter.intValue() % 2 == 1)

            valid should be(true)
            // Incrementing after the check keeps the counter equal to the index of the next entry.
            counter.increment()
          })
    }

  }
}
