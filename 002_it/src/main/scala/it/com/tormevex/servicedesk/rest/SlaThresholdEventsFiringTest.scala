/*
 * Integration tests that set up a Service Desk time metric over the SLA REST clients, create or
 * change an issue, and check which SLA threshold events a backdoor listener caught. Before each
 * test, the setup logs in, deletes every time metric on SDKey, and drains and restarts the
 * listener. Each test then builds a metric with addNewTimeMetric, runs the async upgrade tasks as
 * another user, and acts on an issue. Event tests then poll until something is caught, stop the
 * listener and assert on a single event and threshold. Metric definitions come from
 * ConditionMetadata values turned into definition entries, and
 * updateTimeMetricWithPausedStateForOpenStatus reads state that addNewTimeMetric must have stored
 * earlier in the same test.
 */
package it.com.tormevex.servicedesk.rest

import java.util.concurrent.TimeUnit

import com.atlassian.jira.rest.api.issue.{FieldOperation, IssueCreateResponse, IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.jira.testkit.client.restclient.Response
import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.atlassian.servicedesk.webtest.client.AsyncUpgradeTaskClient
import com.atlassian.servicedesk.webtest.client.SlaConsistencyClient
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.client.sla.threshold.SlaThresholdClient
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest
import com.atlassian.servicedesk.webtest.json.models.sla.agent.{MetricConfigRequest, MetricRequest, TimeMetricDefinitionEntry, TimeMetricDefinitionRequest, TimeMetricEntry}
import com.google.common.base.Supplier
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

@RunWith(classOf[JUnitRunner])
class SlaThresholdEventsFiringTest
  extends ServiceDeskFunSuite
    with RestSupport
    with BaseTestData
    with ServiceDeskDataRestore
    with ServiceDeskTestMatcher
    with AsyncUpgradeTaskClient
    with SlaConsistencyClient {

  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)
  val slaThresholdClient = new SlaThresholdClient(environmentData)

  /**
   * Shared between the helpers. addNewTimeMetric sets createMetricRequest and the tests assign
   * createdTimeMetric, and both are read by updateTimeMetricWithPausedStateForOpenStatus. The
   * before block does not reset them, so they stay null only until the first metric is created.
   */
  var createMetricRequest: MetricRequest = null;
  var createdTimeMetric: TimeMetricEntry = null;

  // Waits until the listening backdoor has caught at least one event
  def pollEvent(wait: Int = 5000) = {
    // The condition asks whether the caught-event list is empty, so waiting until it is false ends
    // as soon as one event arrives, and it fails with the message after `wait` ms. It only looks
    // at the events and does not take them, so callers still fetch them afterwards.
    Poller.waitUntilFalse("Event wasn't fired",
      Conditions.forSupplier(wait, new Supplier[java.lang.Boolean] {
        override def get(): java.lang.Boolean = backdoor.slaThresholdEventsListeningClient.fetchCaughtEvents().getEvents().isEmpty()
      }))
  }

  val BLOCKER_PRIORITY_NAME: String = "Blocker"
  val MINOR_PRIORITY_NAME: String = "Minor"
  val BUG_ISSUE_TYPE_NAME: String = "Bug"
  val SERVICE_DESK_PROJECT_ID: String = "10000"

  /**
   * Remaining times in ms, compared with the thresholds the SLA client returns: 3,600,000,
   * 1,800,000, 0 and 18,000,000.
   */
  val DUE_SOON_REMAINING_TIME: Long = Duration(60, TimeUnit.MINUTES).toMillis
  val AT_RISK_REMAINING_TIME: Long = Duration(30, TimeUnit.MINUTES).toMillis
  val BREACHED_REMAINING_TIME: Long = Duration.Zero.toMillis
  val FIVE_HOURS_REMAINING_TIME: Long = Duration(5, TimeUnit.HOURS).toMillis

  /**
   * Creates a Bug in project 10000. The priority picks the goal: Blocker matches the "priority =
   * Blocker" goal from addNewTimeMetric, and Minor falls to the second goal, which has no
   * duration.
   */
  private def createIssueByPriorityName(priorityName: String): IssueCreateResponse = {
    val issueFields: IssueFields = new IssueFields()
      .project(ResourceRef.withId(SERVICE_DESK_PROJECT_ID))
      .summary("Test issue")
      .issueType(ResourceRef.withName(BUG_ISSUE_TYPE_NAME))
      .priority(ResourceRef.withName(priorityName))
    val request: IssueUpdateRequest = new IssueUpdateRequest().fields(issueFields)
    backdoor.issueClient().create(request)
  }

  private def updateIssuePriorityByName(issue: IssueCreateResponse, priorityName: String): Response[_] = {
    // The priority goes through the "update" map as a "set" operation on {name: priorityName}, not
    // through fields; only that update map is sent.
    val updatePriorityOp: FieldOperation = new FieldOperation("set", Map[String, Object]("name" -> priorityName).asJava)
    val issueUpdateRequest: IssueUpdateRequest = new IssueUpdateRequest().update("priority", Array(updatePriorityOp))
    backdoor.issueClient().update(issue.key, Map[String, Object]("update" -> issueUpdateRequest.update()).asJava)
  }

  /**
   * Changes only the description, so the issue is edited without touching anything the metric's
   * conditions or goals refer to.
   */
  private def updateIssueDescription(issue: IssueCreateResponse, description: String): Unit = {
    val fields = new IssueFields()
    fields.description(description)
    val issueUpdate = new IssueUpdateRequest()
    backdoor.issueClient().update(issue.key, issueUpdate.fields(fields))
  }

  /**
   * Deletes each metric listed for SDKey, one call per metric; an empty list makes no calls.
   */
  private def deleteExisingTimeMetrics: Unit = {
    val existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(SDKey)
    for (metric <- existingMetrics.getTimeMetrics.asScala) {
      serviceDeskAgentSlaClient.deleteTimeMetric(SDKey, metric.getId)
    }
  }

  /**
   * The definition has the issue-created condition first, an empty second list, and the
   * resolution-set condition third. The Blocker goal gets blockerGoalDuation in ms, so the default
   * 1 h gives 3,600,000, equal to DUE_SOON_REMAINING_TIME. The request is kept in
   * createMetricRequest so the update helper can reuse its name and goals.
   */
  private def addNewTimeMetric(blockerGoalDuation: Duration = Duration(1, TimeUnit.HOURS)): TimeMetricEntry = {
    val timeMetricDefinition: TimeMetricDefinitionRequest =
      new TimeMetricDefinitionRequest(buildDefinition(HitCondIssueCreated).asJava, List().asJava, buildDefinition(HitCondResolutionSet).asJava)
    val timeMetricGoals = List(
      new GoalRequest(com.atlassian.fugue.Option.none(), "priority = Blocker", com.atlassian.fugue.Option.some(blockerGoalDuation.toMillis), com.atlassian.fugue.Option.none(), false),
      new GoalRequest(com.atlassian.fugue.Option.none(), "", com.atlassian.fugue.Option.none(), com.atlassian.fugue.Option.none(), true)
    )
    val metricConfig: MetricConfigRequest =
      new MetricConfigRequest(com.atlassian.fugue.Option.some(timeMetricDefinition), com.atlassian.fugue.Option.some(timeMetricGoals.asJava))
    createMetricRequest = new MetricRequest(com.atlassian.fugue.Option.none(), com.atlassian.fugue.Option.some("My New Metric"), com.atlassian.fugue.Option.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetric(SDKey, createMetricRequest)
  }

  /**
   * Needs createdTimeMetric and createMetricRequest from the same test. It keeps the stored start
   * conditions, the name and the goals, passes an empty second list, and puts only the Status:
   * Open condition in the third list, where addNewTimeMetric had the resolution condition.
   */
  private def updateTimeMetricWithPausedStateForOpenStatus: TimeMetricEntry = {
    val updateMetricRequest =
      new MetricRequest(
        com.atlassian.fugue.Option.some(createdTimeMetric.getId),
        com.atlassian.fugue.Option.some(createMetricRequest.getName),
        com.atlassian.fugue.Option.some(
          new MetricConfigRequest(
            com.atlassian.fugue.Option.some(
              new TimeMetricDefinitionRequest(
                createdTimeMetric.getConfig.getDefinition.getStart,
                buildDefinition().asJava,
                buildDefinition(MatchCondStatusOpen).asJava)
            ),
            com.atlassian.fugue.Option.some(createMetricRequest.getConfig.getGoals))
        )
      )
    serviceDeskAgentSlaClient.updateTimeMetric(SDKey, updateMetricRequest)
  }

  /**
   * Appends the entries in argument order; called with no arguments it returns an empty list.
   */
  private def buildDefinition(metadatas: ConditionMetadata*): List[TimeMetricDefinitionEntry] = {
    var conditionsList: List[TimeMetricDefinitionEntry] = List()
    for (conditionMetadata <- metadatas) {
      conditionsList = conditionsList ::: List(buildDefinitionEntry(conditionMetadata))
    }
    conditionsList
  }

  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry = {
    new TimeMetricDefinitionEntry(metadata.pluginKey, metadata.factoryKey, metadata.conditionId, metadata.name)
  }

  private def HitCondIssueCreated: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "issue-created-sla-condition-factory", "issue-created-hit-condition", "Issue Created")

  private def HitCondResolutionSet: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "resolution-sla-condition-factory", "resolution-set-hit-condition", "Resolution: Set")

  private def MatchCondStatusOpen: ConditionMetadata = ConditionMetadata("com.atlassian.servicedesk", "status-sla-condition-factory", "1", "Status: Open")

  // Every client acts as patricia. Calling stopListeningAndFetchCaughtEvents before startListening
  // throws away events left over from an earlier test, so the single-event checks only see this
  // test's events.
  before {
    rest.asPatricia()
    serviceDeskAgentSlaClient.as("patricia")
    backdoor.slaThresholdEventsListeningClient.as("patricia")
    deleteExisingTimeMetrics
    backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    backdoor.slaThresholdEventsListeningClient.startListening()
  }

  // The Blocker goal of 1 h equals the 60-minute threshold, so starting the SLA should hit that
  // threshold at once: one event whose remaining time is 3,600,000 ms.
  test("Starting a RUNNING SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event") {
    createdTimeMetric = addNewTimeMetric()
    rest.asAshton()
    // Runs the async upgrade tasks before any issue is created; the history that the next line
    // returns is not used.
    runAllAsyncUpgradeTasks()
    getAsyncUpgradeTasksExecutionsHistory()
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    pollEvent()
    val response = backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    response.getEvents should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  test("Starting a PAUSED SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event") {
    createdTimeMetric = addNewTimeMetric()
    rest.asAshton()
    runAllAsyncUpgradeTasks()
    getAsyncUpgradeTasksExecutionsHistory()
    // Changes the metric's second and third condition lists before the issue exists, so the new
    // issue's SLA starts under the updated definition while keeping the same 1 h Blocker goal.
    updateTimeMetricWithPausedStateForOpenStatus
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    pollEvent()
    val response = backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    response.getEvents should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  test("SLA going from no goal SLA to 1h goal SLA should fire an SLA threshold event") {
    createdTimeMetric = addNewTimeMetric()
    rest.asAshton()
    runAllAsyncUpgradeTasks()
    getAsyncUpgradeTasksExecutionsHistory()
    // Minor matches only the goal with no duration, and switching to Blocker moves the issue onto
    // the 1 h goal; that switch is expected to cause the single event.
    val createdIssue = createIssueByPriorityName(MINOR_PRIORITY_NAME)
    updateIssuePriorityByName(createdIssue, BLOCKER_PRIORITY_NAME)
    pollEvent()
    val response = backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    response.getEvents should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // By default the metric has three thresholds (0, 30 min, 60 min), and a 5 h one is added. A
  // Blocker SLA starts at 1 h remaining, already below 5 h, so only the 60-minute threshold is
  // expected to be reported.
  test("Having a 5h SLA threshold and starting an SLA with 1h goal should only fire the 1h SLA threshold") {
    createdTimeMetric = addNewTimeMetric()
    rest.asAshton()
    slaThresholdClient.as("ashton")
    runAllAsyncUpgradeTasks()
    getAsyncUpgradeTasksExecutionsHistory()
    // Sorts the remaining times ascending, so the check does not depend on the order of the
    // response. For example, after the add, [18,000,000, 0, 3,600,000, 1,800,000] becomes [0,
    // 1,800,000, 3,600,000, 18,000,000].
    def assertThresholds(thresholds: List[com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdConfigurationResponse], defaultOnly: Boolean): Unit = {
      thresholds.size should be(if (defaultOnly) 3 else 4)
      val sorted = thresholds.map(_.getRemainingTime).sorted
      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) {
        sorted(3) should be (FIVE_HOURS_REMAINING_TIME)
      }
    }
    assertThresholds(slaThresholdClient.getThresholds(SDKey, createdTimeMetric.getId).asScala.toList, true)
    // The service desk is queued and checked for consistency before the 5 h threshold is added,
    // and before the issue is created.
    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)
    assertThresholds(slaThresholdClient.addThreshold(SDKey, createdTimeMetric.getId, FIVE_HOURS_REMAINING_TIME).asScala.toList, false)
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    pollEvent()
    val response = backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    response.getEvents should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // With a 45-minute goal the first threshold lies ahead, so the listener reports a scheduled
  // invocation time for the issue instead of an event at once. The test records that time, edits
  // the description, and requires the time to be unchanged.
  test("Issue Change does not affect the scheduled threshold time") {
    rest.asAdmin()
    serviceDeskAgentSlaClient.as("admin")
    createdTimeMetric = addNewTimeMetric(Duration(45, TimeUnit.MINUTES))
    rest.asAshton()
    runAllAsyncUpgradeTasks()
    val now = System.currentTimeMillis()
    val createdIssue = createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    val issueId = createdIssue.id()
    // Confirms that the description starts empty, so the later check proves the update really
    // changed the issue.
    Option(backdoor.issueClient().get(createdIssue.key()).fields.description) should be('empty)
    val initialInvocationTime = backdoor.slaThresholdEventsListeningClient.getInvocationTime(issueId)
    initialInvocationTime should be > now
    // make sure the clock has moved on before the issue gets changed
    val movedTime = System.currentTimeMillis() - now
    // Makes sure at least 100 ms have passed since `now`. For example, if 30 ms have passed, it
    // sleeps 70 ms.
    if (movedTime < 100) {
      Thread.sleep(100 - movedTime)
    }
    System.currentTimeMillis() should be > now
    val desc = "This is a new description to see what happens when event fired"
    updateIssueDescription(createdIssue, desc)
    backdoor.issueClient().get(createdIssue.key()).fields.description should be(desc)
    backdoor.slaThresholdEventsListeningClient.getInvocationTime(issueId) should be (initialInvocationTime)
  }

  // A goal of 1 h + 3 s starts the SLA 3 s above the 60-minute threshold, so the event only comes
  // from the scheduled firing about 3 s later. That is why the poll waits 10,000 ms, and the test
  // also checks that the event belongs to the issue it created.
  test("Timed Promise will fire threshold event") {
    rest.asAdmin()
    createdTimeMetric = addNewTimeMetric(Duration(1, TimeUnit.HOURS).plus(Duration(3, TimeUnit.SECONDS)))
    rest.asAshton()
    runAllAsyncUpgradeTasks()
    val createdIssue = createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    pollEvent(10000)
    val response = backdoor.slaThresholdEventsListeningClient.stopListeningAndFetchCaughtEvents()
    response.getEvents should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size (1)
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
    response.getEvents.get(0).getIssueId.toString should be(createdIssue.id())
  }

  /**
   * Field order matches the TimeMetricDefinitionEntry constructor arguments in
   * buildDefinitionEntry.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)
}
