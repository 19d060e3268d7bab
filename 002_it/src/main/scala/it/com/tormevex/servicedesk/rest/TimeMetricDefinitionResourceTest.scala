/*
 * Runs the time metric condition REST endpoints end to end against a service desk project that is
 * set up again before the test. The test picks one user for every client, reads the available hit
 * and match conditions, creates a metric, puts conditions into its start, pause and stop slots,
 * removes one and reads again to check the counts. It then checks the error paths: an unknown
 * project key, blank or unknown arguments on add and remove, and a second user whose changes must
 * be refused with 403.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.client.sla.{TimeMetricClient, TimeMetricDefinitionClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * JUnitRunner lets JUnit-based tools find and run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class TimeMetricDefinitionResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with ServiceDeskAdminClient with ServiceDeskDataRestore with KudosTestData with TestConstants {

  /**
   * Both clients are built from the same environmentData and get their user later through as.
   */
  val timeMetricDefinitionClient = new TimeMetricDefinitionClient(environmentData)
  val timeMetricClient = new TimeMetricClient(environmentData)

  // Runs before each test, so the test starts from a freshly set-up project.
  before {
    setupKudosServiceDesk()
  }

  test("Get Create Delete Metric Conditions") {

    // The rest fixture and both clients each get the user set, since the test makes calls through
    // all of them.
    rest.as("ashton")
    timeMetricDefinitionClient.as("ashton")
    timeMetricClient.as("ashton")

    // Both lists must be non-empty, because the test later takes element 0 of each.
    val availableHitConditions = timeMetricDefinitionClient.getAvailableHitConditions(kudosKey)
    val availableMatchConditions = timeMetricDefinitionClient.getAvailableMatchConditions(kudosKey)

    availableHitConditions.size should be > 0
    availableMatchConditions.size should be > 0

    // The id of this metric is used in every add, read and remove call below.
    val metric = timeMetricClient.createTimeMetricByFieldName(kudosKey, "totoMetric", "totoCf")

    val hitCondition = availableHitConditions.get(0)
    val matchCondition = availableMatchConditions.get(0)

    //add one of each
    //start/pause/stop '1 hit 1 match 1 hit'
    timeMetricDefinitionClient.addMetricCondition(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, s"Start")
    // The same hit condition goes into start and stop, and the match condition only into pause, so
    // each slot ends up with exactly one entry.
    timeMetricDefinitionClient.addMetricCondition(kudosKey, metric.getId, matchCondition.getPluginKey, matchCondition.getFactoryKey, matchCondition.getConditionId, "Pause")
    timeMetricDefinitionClient.addMetricCondition(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, "Stop")

    // This is a var because it is read again after the removal.
    var timeMetricDefinition = timeMetricDefinitionClient.getAllMetricConditions(kudosKey, metric.getId)

    timeMetricDefinition.getStart.size should equal(1)
    timeMetricDefinition.getPause.size should equal(1)
    timeMetricDefinition.getStop.size should equal(1)

    //delete match in pause
    timeMetricDefinitionClient.removeMetricCondition(kudosKey, metric.getId, matchCondition.getPluginKey, matchCondition.getFactoryKey, matchCondition.getConditionId, "Pause")

    //make sure its deleted
    timeMetricDefinition = timeMetricDefinitionClient.getAllMetricConditions(kudosKey, metric.getId)
    // Only pause should drop from 1 to 0, since the match condition was put only in that slot.
    timeMetricDefinition.getStart.size should equal(1)
    timeMetricDefinition.getPause.size should equal(0)
    timeMetricDefinition.getStop.size should equal(1)

    //======= some error conditions ========//
    //lets hit a 404 on the main endpoint
    timeMetricDefinitionClient.getAvailableConditionsWithError("TOTO", 404)

    // adding condition cases
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, "", hitCondition.getFactoryKey, hitCondition.getConditionId, s"Start", 400)
    // Each of these calls blanks one identifying argument in turn, and every one must give 400.
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, hitCondition.getPluginKey, "", hitCondition.getConditionId, s"Start", 400)
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, "", s"Start", 400)
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, "", 400)

    // A slot name that is not a known slot is refused with 400, like a blank one.
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, "undefined type", 400)

    // remove condition cases
    timeMetricDefinitionClient.removeMetricConditionWithError(kudosKey,
      metric.getId, "", matchCondition.getFactoryKey, matchCondition.getConditionId, "Pause", 404)
    // On remove, a blank plugin key, factory key or condition id gives 404, while a blank slot
    // name (below) gives 400.
    timeMetricDefinitionClient.removeMetricConditionWithError(kudosKey,
      metric.getId, matchCondition.getPluginKey, "", matchCondition.getConditionId, "Pause", 404)
    timeMetricDefinitionClient.removeMetricConditionWithError(kudosKey,
      metric.getId, matchCondition.getPluginKey, matchCondition.getFactoryKey, "", "Pause", 404)
    timeMetricDefinitionClient.removeMetricConditionWithError(kudosKey,
      metric.getId, matchCondition.getPluginKey, matchCondition.getFactoryKey, matchCondition.getConditionId, "", 400)

    // now for waldo, who should be forbidden all requests
    rest.asWaldo()
    // The rest fixture switches through asWaldo and the client through as, so both calls are
    // needed.
    timeMetricDefinitionClient.as("waldo")
    //note waldo will not get a 404 on the path which he always should, should be a forbiden from the inner call rather than 200
    timeMetricDefinitionClient.addMetricConditionWithError(kudosKey, metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, "Stop", 403)
    // The Stop hit condition still exists, so the 403 here comes from the user's rights and not
    // from a missing condition.
    timeMetricDefinitionClient.removeMetricConditionWithError(kudosKey,
      metric.getId, hitCondition.getPluginKey, hitCondition.getFactoryKey, hitCondition.getConditionId, "Stop", 403)
  }
}
