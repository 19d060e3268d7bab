/*
 * Integration tests for the service desk time-metric REST endpoints, run against the Kudos fixture
 * project through the agent SLA client. Before each test, setupKudosServiceDesk is called. The
 * condition helpers build entries that serve twice: as request payloads and as expected values in
 * assertions. The first test goes through create, update, get, list and delete in order, and each
 * step uses the id returned by an earlier one. The second test sends a series of requests that
 * each differ from a valid one in a single field, and expects 400 or 404 for each.
 */
package it.com.tormevex.servicedesk.rest

import java.net.HttpURLConnection.{HTTP_BAD_REQUEST, HTTP_NOT_FOUND}

import com.atlassian.fugue.{Option => FugueOption}
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalResponse}
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricDefinitionClient
import com.atlassian.servicedesk.webtest.json.models.sla.agent._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers._
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

/**
 * Lets JUnit-based runners execute this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class ServiceDeskSlaResourceTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with ServiceDeskAdminClient
    with ServiceDeskDataRestore
    with KudosTestData {

  val timeMetricDefinitionClient = new TimeMetricDefinitionClient(environmentData)
  /**
   * Both tests make every SLA call through this client; the first test sets its user with
   * as("patricia") before making any calls.
   */
  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)

  /**
   * Fields are in the same order as the TimeMetricDefinitionEntry constructor arguments, which
   * buildDefinitionEntry passes through one to one.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)

  /**
   * Appends each entry at the end, so the result keeps argument order. For example,
   * (HitCondIssueCreated, HitCondResolutionCleared) yields the issue-created entry first. With no
   * arguments it returns an empty list, but the tests build empty lists directly instead.
   */
  private def buildDefinition(metadatas: ConditionMetadata*): List[TimeMetricDefinitionEntry] = {
    var conditionsList = List[TimeMetricDefinitionEntry]()
    for (conditionMetadata <- metadatas) {
      conditionsList = conditionsList ::: List(buildDefinitionEntry(conditionMetadata))
    }
    return conditionsList
  }

  /**
   * The assertions use contain against a freshly built entry. They pass only if an entry in the
   * response compares equal to one built from the same four values.
   */
  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry = {
    new TimeMetricDefinitionEntry(metadata.pluginKey, metadata.factoryKey, metadata.conditionId, metadata.name)
  }

  /**
   * Each of these helpers is a def, not a val, so every call builds a new ConditionMetadata.
   * Equality therefore depends on field values, not on identity.
   */
  private def HitCondIssueCreated: ConditionMetadata = {
    ConditionMetadata("com.atlassian.servicedesk", "issue-created-sla-condition-factory", "issue-created-hit-condition", "Issue Created")
  }

  private def HitCondResolutionSet: ConditionMetadata = {
    ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-set-hit-condition", "Resolution: Set")
  }

  private def HitCondResolutionCleared: ConditionMetadata = {
    ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-cleared-hit-condition", "Resolution: Cleared")
  }

  /**
   * The status factory takes a digit string as its condition id, unlike the named hit conditions.
   * The update step puts this one in the pause list.
   */
  private def MatchCondStatusInProgress: ConditionMetadata = {
    ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "3", "Status: In Progress")
  }

  /**
   * Uses the same factory as the pause condition above but a different id. The update step puts it
   * in the stop list.
   */
  private def HitCondStatusClosed: ConditionMetadata = {
    ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "6", "Entered Status: Closed")
  }

  // Runs before every test, so the metric counts asserted in the first test start from the same
  // baseline each time.
  before {
    setupKudosServiceDesk()
  }

  test("Get Create Modify Delete Time Metrics") {
    rest.asPatricia

    // Must run before the first client call, because every call below goes through this client.
    serviceDeskAgentSlaClient.as("patricia")
    // The fixture starts with exactly one metric. The counts of 2 and 1 checked later are relative
    // to this value.
    var existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    existingMetrics.getTimeMetrics.size() should equal(1)

    // Valid minimal definition: one start condition, an empty pause list, one stop condition.
    val timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // New goals carry no id. The first goal is scoped by a query, with 2 * 60 * 60 * 1000 =
    // 7,200,000 ms. The second has an empty query, no duration and true as its last flag. The
    // error test shows that flipping that flag to false gets a 400.
    var timeMetricGoals = List(
      new GoalRequest(FugueOption.none(), "priority = Blocker", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), false),
      new GoalRequest(FugueOption.none(), "", FugueOption.none(), FugueOption.none(), true))
    var metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals.asJava))
    // The id is none because the server assigns one on create.
    var createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))

    val createdMetric = serviceDeskAgentSlaClient.createTimeMetric(kudosKey, createMetricRequest)
    // The request went to kudosKey, but the expected entry carries renamedKudosKey.
    createdMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))
    createdMetric.getConfig.getDefinition.getStart.size() should equal(1)
    createdMetric.getConfig.getDefinition.getPause.size() should equal(0)
    createdMetric.getConfig.getDefinition.getStop.size() should equal(1)
    createdMetric.getConfig.getDefinition.getStart should contain(buildDefinitionEntry(HitCondIssueCreated))
    createdMetric.getConfig.getDefinition.getStop should contain(buildDefinitionEntry(HitCondResolutionSet))
    createdMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Blocker", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), false))
    createdMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(-1, "", FugueOption.none(), FugueOption.none(), true))

    // Reuses the created id and name. Start grows to two conditions, pause gains one, and stop is
    // replaced. The first goal is new (no id, 60 * 60 * 1000 = 3,600,000 ms). The second reuses
    // the id of the created second goal and adds a 7,200,000 ms duration.
    val updateMetricRequest = new MetricRequest(
      FugueOption.some(createdMetric.getId),
      FugueOption.some(createMetricRequest.getName),
      FugueOption.some(new MetricConfigRequest(FugueOption.some(new TimeMetricDefinitionRequest(
        buildDefinition(HitCondIssueCreated, HitCondResolutionCleared).asJava,
        buildDefinition(MatchCondStatusInProgress).asJava,
        buildDefinition(HitCondStatusClosed).asJava)),
        FugueOption.some(List(
          new GoalRequest(FugueOption.none(), "priority = Critical", FugueOption.some(60 * 60 * 1000L), FugueOption.none(), false),
          new GoalRequest(FugueOption.some(createdMetric.getConfig.getGoals.get(1).getId), "", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), true)).asJava)
      )))

    // The expected counts 2/1/1 mirror the three lists sent in the update request.
    val updatedMetric = serviceDeskAgentSlaClient.updateTimeMetric(kudosKey, updateMetricRequest)
    updatedMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))
    updatedMetric.getConfig.getDefinition.getStart.size() should equal(2)
    updatedMetric.getConfig.getDefinition.getPause.size() should equal(1)
    updatedMetric.getConfig.getDefinition.getStop.size() should equal(1)
    updatedMetric.getConfig.getDefinition.getStart should contain(buildDefinitionEntry(HitCondIssueCreated))
    updatedMetric.getConfig.getDefinition.getStart should contain(buildDefinitionEntry(HitCondResolutionCleared))
    updatedMetric.getConfig.getDefinition.getPause should contain(buildDefinitionEntry(MatchCondStatusInProgress))
    updatedMetric.getConfig.getDefinition.getStop should contain(buildDefinitionEntry(HitCondStatusClosed))
    updatedMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Critical", FugueOption.some(60 * 60 * 1000L), FugueOption.none(), false))
    // The second goal keeps the id it had after creation, which shows the update matched it by id
    // rather than replacing it.
    updatedMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(createdMetric.getConfig.getGoals.get(1).getId, "", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), true))

    // A separate fetch, so the assertions check what was stored rather than what the update call
    // returned.
    val retrievedMetric = serviceDeskAgentSlaClient.getTimeMetric(kudosKey, createdMetric.getId)
    retrievedMetric should beLike(new TimeMetricEntry(renamedKudosKey, -1, "My New Metric", -1L, null))
    retrievedMetric.getConfig.getDefinition.getStart.size() should equal(2)
    retrievedMetric.getConfig.getDefinition.getPause.size() should equal(1)
    retrievedMetric.getConfig.getDefinition.getStop.size() should equal(1)
    retrievedMetric.getConfig.getDefinition.getStart should contain(buildDefinitionEntry(HitCondIssueCreated))
    retrievedMetric.getConfig.getDefinition.getStart should contain(buildDefinitionEntry(HitCondResolutionCleared))
    retrievedMetric.getConfig.getDefinition.getPause should contain(buildDefinitionEntry(MatchCondStatusInProgress))
    retrievedMetric.getConfig.getDefinition.getStop should contain(buildDefinitionEntry(HitCondStatusClosed))
    retrievedMetric.getConfig.getGoals.get(0) should beLike(GoalResponse.of(-1, "priority = Critical", FugueOption.some(60 * 60 * 1000L), FugueOption.none(), false))
    retrievedMetric.getConfig.getGoals.get(1) should beLike(GoalResponse.of(createdMetric.getConfig.getGoals.get(1).getId, "", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), true))

    // Baseline of one plus the metric created above.
    existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    existingMetrics.getTimeMetrics.size() should equal(2)

    // Deleting by the fetched id brings the count back to the baseline, which leaves the fixture's
    // own metric in place.
    serviceDeskAgentSlaClient.deleteTimeMetric(kudosKey, retrievedMetric.getId)
    existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(kudosKey)
    existingMetrics.getTimeMetrics.size() should equal(1)
  }

  test("Get Create Modify Delete Time Metrics With Error") {
    rest.asPatricia

    // A project key expected not to exist, so listing returns 404.
    serviceDeskAgentSlaClient.getTimeMetricsWithError("TOTO", HTTP_NOT_FOUND)

    var timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // Already converted with asJava so it can be reused unchanged by the next two requests, where
    // only the definition varies.
    var timeMetricGoals = List(
      new GoalRequest(FugueOption.none(), "priority = Blocker", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), false),
      new GoalRequest(FugueOption.none(), "", FugueOption.none(), FugueOption.none(), true)).asJava
    var metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    // Everything matches the valid create in the first test except the empty name, so the 400 can
    // only come from the name.
    var createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some(""), FugueOption.some(metricConfig))

    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    // The start list is empty, while stop and the goals stay valid.
    timeMetricDefinition = new TimeMetricDefinitionRequest(
      List[TimeMetricDefinitionEntry]().asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    // The stop list is empty, while start and the goals stay valid.
    timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      List[TimeMetricDefinitionEntry]().asJava)
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // Same as the valid goals, except that no goal has its last flag set to true.
    timeMetricGoals = List(
      new GoalRequest(FugueOption.none(), "priority = Blocker", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), false),
      new GoalRequest(FugueOption.none(), "", FugueOption.none(), FugueOption.none(), false)).asJava
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // The first goal's query names a field that is expected to be unknown to the server.
    timeMetricGoals = List(
      new GoalRequest(FugueOption.none(), "unexistingField = unexistingValue", FugueOption.some(2 * 60 * 60 * 1000L), FugueOption.none(), false),
      new GoalRequest(FugueOption.none(), "", FugueOption.none(), FugueOption.none(), true)).asJava
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // The duration is negative (-100000 ms); everything else matches the valid request.
    timeMetricGoals = List(
      new GoalRequest(FugueOption.none(), "priority = Blocker", FugueOption.some(-100000L), FugueOption.none(), false),
      new GoalRequest(FugueOption.none(), "", FugueOption.none(), FugueOption.none(), true)).asJava
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava,
      List[TimeMetricDefinitionEntry]().asJava,
      buildDefinition(HitCondResolutionSet).asJava)
    // No goals at all, while the definition is valid.
    timeMetricGoals = List[GoalRequest]().asJava
    metricConfig = new MetricConfigRequest(FugueOption.some(timeMetricDefinition), FugueOption.some(timeMetricGoals))
    createMetricRequest = new MetricRequest(FugueOption.none(), FugueOption.some("My New Metric"), FugueOption.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetricWithError(kudosKey, createMetricRequest, HTTP_BAD_REQUEST)

    // Expects that no metric with id 999 exists in the project, so both get and delete return 404.
    serviceDeskAgentSlaClient.getTimeMetricWithError(kudosKey, 999, HTTP_NOT_FOUND)
    serviceDeskAgentSlaClient.deleteTimeMetricWithError(kudosKey, 999, HTTP_NOT_FOUND)
  }

}
