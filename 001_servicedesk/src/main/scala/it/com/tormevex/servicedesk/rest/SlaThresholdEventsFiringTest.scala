/*
 * Integration tests checking that SLA threshold events fire, once and with the expected remaining
 * time, when a service desk SLA with a goal starts or changes on an issue. Each test builds a time
 * metric with addNewTimeMetric, runs the async upgrade tasks, creates or edits an issue, then
 * waits in pollEvent for the backdoor listener to catch an event and inspects it. The before hook
 * deletes old metrics, drains already caught events and restarts listening, so each test sees only
 * its own events. createMetricRequest and createdTimeMetric are shared state that addNewTimeMetric
 * sets and later helpers read. One test instead checks that the scheduled invocation time survives
 * issue edits, goal changes and consistency runs.
 */
package it.com.tormevex.servicedesk.rest

import java.util.concurrent.TimeUnit

import com.atlassian.jira.rest.api.issue.{FieldOperation, IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.atlassian.servicedesk.webtest.client.sla.GoalClient
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient
import com.atlassian.servicedesk.webtest.client.sla.threshold.SlaThresholdClient
import com.atlassian.servicedesk.webtest.json.models.sla.agent._
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalsRequest}
import com.atlassian.servicedesk.webtest.json.models.sla.threshold.SlaThresholdConfigurationResponse
import io.atlassian.fugue.Option
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import io.atlassian.fugue.converters.ScalaConverters._

/**
 * JUnitRunner lets JUnit run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class SlaThresholdEventsFiringTest
    extends ServiceDeskFunSuite
    with RestSupport
    with BaseTestData
    with ServiceDeskDataRestore
    with ServiceDeskTestMatcher {

  /**
   * All four clients share the environment data; each test picks the acting user with as(...)
   * before using them.
   */
  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)
  val slaThresholdClient = new SlaThresholdClient(environmentData)
  val goalClient = new GoalClient(environmentData)
  val consistencyTaskClient = new SlaConsistencyTaskClient(environmentData)

  /**
   * Set by addNewTimeMetric and read by updateTimeMetricWithPausedStateForOpenStatus for the
   * metric name and goals; null until addNewTimeMetric has run in the current test.
   */
  var createMetricRequest: MetricRequest = null
  /**
   * The created metric returned by the server; its id and definition are reused when goals,
   * thresholds or the pause list are changed.
   */
  var createdTimeMetric: TimeMetricEntry = null

  val BLOCKER_PRIORITY_NAME = "Blocker"
  val MINOR_PRIORITY_NAME = "Minor"
  val BUG_ISSUE_TYPE_NAME = "Bug"
  val SERVICE_DESK_PROJECT_ID = "10000"

  /**
   * Threshold remaining times in milliseconds as checked in assertThresholds: 60 minutes is
   * 3,600,000, 30 minutes is 1,800,000, breached is 0 and five hours is 18,000,000.
   */
  val DUE_SOON_REMAINING_TIME = Duration(60, TimeUnit.MINUTES).toMillis
  val AT_RISK_REMAINING_TIME = Duration(30, TimeUnit.MINUTES).toMillis
  val BREACHED_REMAINING_TIME = Duration.Zero.toMillis
  val FIVE_HOURS_REMAINING_TIME = Duration(5, TimeUnit.HOURS).toMillis

  // Order matters: users are set first, then old metrics are removed, then stale events are
  // drained before listening starts again.
  before {
    rest.asPatricia()
    serviceDeskAgentSlaClient.as("patricia")
    backdoor.slaThresholdEventsListeningClient().as("patricia")
    // Clears every metric of the service desk so the single-event assertions count only the metric
    // each test creates.
    deleteExisingTimeMetrics
    // Get rid of any events currently recorded before we start
    backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    //  Listen for events in the tests
    backdoor.slaThresholdEventsListeningClient().startListening()
  }

  // Several tests enable or disable these two dark features, so both are reset for the site after
  // every test to keep later tests independent.
  after {
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING)
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED)
  }

  /**
   * Polls the listener until its caught-events list is no longer empty, failing with the given
   * message after wait milliseconds (5000 by default); it waits only for the first event, and
   * callers then fetch and check the full list.
   */
  def pollEvent(wait: Int = 5000): Unit = Poller.waitUntilFalse(
    "Event wasn't fired",
    Conditions.forSupplier(
      wait,
      new com.google.common.base.Supplier[java.lang.Boolean] {
        override def get(): java.lang.Boolean = backdoor.slaThresholdEventsListeningClient().fetchCaughtEvents.getEvents.isEmpty
      }
    )
  )

  /**
   * Plain holder for the four keys that buildDefinitionEntry copies into a
   * TimeMetricDefinitionEntry.
   */
  case class ConditionMetadata(pluginKey: String, factoryKey: String, conditionId: String, name: String)

  /**
   * Creates a Bug in project 10000 with the named priority; Blocker matches the JQL goal of
   * addNewTimeMetric, while any other priority falls to the default goal that has no duration.
   */
  private def createIssueByPriorityName(priorityName: String) = {
    val issueFields =
      new IssueFields()
        .project(ResourceRef.withId(SERVICE_DESK_PROJECT_ID))
        .summary("Test issue")
        .issueType(ResourceRef.withName(BUG_ISSUE_TYPE_NAME))
        .priority(ResourceRef.withName(priorityName))
    val request = new IssueUpdateRequest().fields(issueFields)
    backdoor.issueClient().create(request)
  }

  /**
   * Sends only the update section with a set operation on priority, so no other field is touched;
   * returns the client's result unchanged.
   */
  private def updateIssuePriorityByName(issue: com.atlassian.jira.rest.api.issue.IssueCreateResponse, priorityName: String) = {
    val updatePriorityOp = new FieldOperation("set", Map("name" -> priorityName).asJava)
    val issueUpdateRequest = new IssueUpdateRequest().update("priority", Array(updatePriorityOp))
    backdoor.issueClient().update(issue.key(), Map("update" -> issueUpdateRequest.update()).asJava)
  }

  /**
   * Only the description field is filled, so the edit leaves priority and other fields as they
   * were.
   */
  private def updateIssueDescription(issue: com.atlassian.jira.rest.api.issue.IssueCreateResponse, description: String): Unit = {
    val fields = new IssueFields
    fields.description(description)

    val issueUpdate = new IssueUpdateRequest
    backdoor.issueClient().update(issue.key, issueUpdate.fields(fields))
  }

  /**
   * Fetches every time metric of SDKey and deletes them one by one; with no metrics the loop does
   * nothing.
   */
  private def deleteExisingTimeMetrics = {
    // Delete all existing metrics
    val existingMetrics = serviceDeskAgentSlaClient.getTimeMetrics(SDKey)
    existingMetrics.getTimeMetrics.asScala.foreach { metric =>
      serviceDeskAgentSlaClient.deleteTimeMetric(SDKey, metric.getId)
    }
  }

  /**
   * Builds a metric that starts on Issue Created, has no pause conditions and stops on Resolution
   * Set, with two goals: priority = Blocker with the given duration, and a default goal with no
   * duration. The request is kept in createMetricRequest so its name and goals can be resent
   * later; the created entry is returned.
   */
  private def addNewTimeMetric(blockerGoalDuation: Duration = Duration(1, TimeUnit.HOURS)) = {
    val timeMetricDefinition = new TimeMetricDefinitionRequest(
      buildDefinition(HitCondIssueCreated).asJava
      , List.empty[TimeMetricDefinitionEntry].asJava
      , buildDefinition(HitCondResolutionSet).asJava
    )
    val timeMetricGoals = List(
      new GoalRequest(Option.none(), "priority = Blocker", Option.some(blockerGoalDuation.toMillis), Option.none(), false),
      new GoalRequest(Option.none(), "", Option.none(), Option.none(), true)
    )

    val metricConfig = new MetricConfigRequest(Option.some(timeMetricDefinition), Option.some(timeMetricGoals.asJava))
    createMetricRequest = new MetricRequest(Option.none(), Option.some("My New Metric"), Option.some(metricConfig))
    serviceDeskAgentSlaClient.createTimeMetric(SDKey, createMetricRequest)
  }

  /**
   * Shared body of the four PAUSED tests: the metric gets a Status Open pause condition before the
   * issue is created, so the SLA is paused from the start, yet exactly one threshold event with 1
   * hour remaining is still expected.
   */
  private def assertPausedSlaOnStartFireThresholdEvent(): Unit = {
    createdTimeMetric = addNewTimeMetric()
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()

    backdoor.asyncUpgradeTaskClient().getAsyncUpgradeTasksExecutionsHistory

    // Update SLA to add a Pause Config listening to Status = Open, which will be tripped upon Issue Creation
    updateTimeMetricWithPausedStateForOpenStatus
    // The issue is created only after the pause condition is saved, so it is evaluated against the
    // updated metric.
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)

    // check if event was fired
    pollEvent()
    val response1 = backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    // One event, one metric and one threshold: with a 1-hour goal, the SLA starts with 3,600,000
    // ms left, which equals the 60-minute threshold, so only that threshold is crossed.
    response1.getEvents should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // Same flow without a pause condition, so the SLA runs from creation and the 1-hour threshold is
  // crossed at once.
  test("Starting a RUNNING SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event") {
    createdTimeMetric = addNewTimeMetric()
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()

    backdoor.asyncUpgradeTaskClient().getAsyncUpgradeTasksExecutionsHistory
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)

    // check if event was fired
    pollEvent()
    val response1 = backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    response1.getEvents should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size 1
    response1.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // The four PAUSED tests cover every on/off combination of the two dark features and expect the
  // same single event in each.
  test("Starting a PAUSED SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED)

    assertPausedSlaOnStartFireThresholdEvent()
  }

  test("Starting a PAUSED SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event with improved sla feature off") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED)

    assertPausedSlaOnStartFireThresholdEvent()
  }

  test("Starting a PAUSED SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event with sla pause only on start feature off") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING)
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED)

    assertPausedSlaOnStartFireThresholdEvent()
  }

  test("Starting a PAUSED SLA with a goal duration equal to a threshold remaining time should fire an SLA threshold event with both sla feature off") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING)
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED)

    assertPausedSlaOnStartFireThresholdEvent()
  }

  // A Minor issue gets the default goal with no duration, so no threshold applies until the
  // priority moves to Blocker and the 1-hour goal takes over, crossing the 60-minute threshold.
  test("SLA going from no goal SLA to 1h goal SLA should fire an SLA threshold event") {
    createdTimeMetric = addNewTimeMetric()
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()
    backdoor.asyncUpgradeTaskClient().getAsyncUpgradeTasksExecutionsHistory

    val createdIssue = createIssueByPriorityName(MINOR_PRIORITY_NAME)
    updateIssuePriorityByName(createdIssue, BLOCKER_PRIORITY_NAME)

    // check if event was fired
    pollEvent()
    val response = backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    response.getEvents should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // Starting with 1 hour left is already below the 5-hour threshold, yet only the 1-hour threshold
  // is expected in the single event.
  test("Having a 5h SLA threshold and starting an SLA with 1h goal should only fire the 1h SLA threshold") {
    createdTimeMetric = addNewTimeMetric()
    slaThresholdClient.as("ashton")
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()
    backdoor.asyncUpgradeTaskClient().getAsyncUpgradeTasksExecutionsHistory

    // Sorts the remaining times so the check does not depend on the order the server returns; the
    // expected order is 0, 30 minutes, 60 minutes, then 5 hours when the extra threshold is
    // present.
    def assertThresholds(thresholds: List[SlaThresholdConfigurationResponse], defaultOnly: Boolean): Unit = {
      val size = if (defaultOnly) 3 else 4
      thresholds.size should be(size)
      val sorted = thresholds.map(_.getRemainingTime).sorted
      sorted(0) should be(BREACHED_REMAINING_TIME)
      sorted(1) should be(AT_RISK_REMAINING_TIME)
      sorted(2) should be(DUE_SOON_REMAINING_TIME)
      if (!defaultOnly) {
        sorted(3) should be(FIVE_HOURS_REMAINING_TIME)
      }
    }
    // Expect the 3 default thresholds that are created for an Issue Created goal
    assertThresholds(slaThresholdClient.getThresholds(SDKey, createdTimeMetric.getId).asScala.toList, true)
    // Runs the consistency task and waits for it to finish before the extra threshold is added and
    // the issue created.
    consistencyTaskClient.as("admin")
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    // Add a 5h SLA threshold and expect it + the 3 default
    assertThresholds(slaThresholdClient.addThreshold(SDKey, createdTimeMetric.getId, FIVE_HOURS_REMAINING_TIME).asScala.toList, false)
    // Created after the 5-hour threshold exists, so the event is evaluated with all four
    // thresholds in place.
    createIssueByPriorityName(BLOCKER_PRIORITY_NAME)

    // check if the 1h SLA Threshold event was fired
    pollEvent()
    val response2 = backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    response2.getEvents should have size 1
    response2.getEvents.get(0).getTimeMetricExceededThresholds should have size 1
    response2.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size 1
    response2.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
  }

  // Checks that the invocation time the listener records for an issue stays fixed through a
  // description edit, goal changes and consistency runs.
  test(
    "Issue Change and Consistency Task does not affect the scheduled threshold time") {

    rest.asAdmin()
    serviceDeskAgentSlaClient.as("admin")
    // A 45-minute goal starts the SLA below the 60-minute threshold but above 30 minutes and 0,
    // which leaves a threshold still ahead of creation time.
    createdTimeMetric = addNewTimeMetric(Duration(45, TimeUnit.MINUTES))
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()

    goalClient.as("admin")
    // Rebuilds the stored goals as requests that keep their ids, so updateAll can write them back
    // unchanged; Option.option turns the default goal's null duration into none.
    val allOriginalGoals = goalClient.getAllByMetric(SDKey, createdTimeMetric.getId).asScala.toList map { goal =>
      new GoalRequest(
        Option.some(goal.getId),
        goal.getJqlQuery,
        Option.option(goal.getDuration),
        Option.none(),
        goal.isDefaultGoal
      )
    }

    // Switches to admin on every call before replacing all goals of the metric.
    def updateGoals(prjectKey: String, timeMetricId: Long, goals: List[GoalRequest]) = {
      goalClient.as("admin")
      goalClient.updateAll(prjectKey, timeMetricId, new GoalsRequest(goals.asJava))
    }
    // Writing the goals back unchanged should not make consistency data stale, so the next run
    // does not expect it to be out of date.
    updateGoals(SDKey, createdTimeMetric.getId, allOriginalGoals)

    // When expectInconsistentStart is true, first asserts that the data is out of date; then
    // queues the task, waits for it, and asserts the data is up to date.
    def runConsistencyTask(expectInconsistentStart: Boolean) = {
      consistencyTaskClient.as("admin")
      if (expectInconsistentStart) consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(false)
      consistencyTaskClient.queueServiceDesk(SDKey)
      consistencyTaskClient.waitUntilConsistencyOk(SDKey)
      consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(true)
    }
    runConsistencyTask(false)

    // create SLA issue
    val now = System.currentTimeMillis()
    // Creation starts the SLA, and the listener then reports an invocation time later than the
    // timestamp taken just before.
    val createdIssue = createIssueByPriorityName(BLOCKER_PRIORITY_NAME)
    val issueId = createdIssue.id
    // Confirms the issue landed in the service desk project and has no description yet, so the
    // later edit is a real change.
    scala.Option(backdoor.issueClient().get(createdIssue.key()).fields.project).value.key should be(SDKey)
    scala.Option(backdoor.issueClient().get(createdIssue.key()).fields.description) should be('empty)
    // Kept as the reference that every later step compares against.
    val initialInvocationTime =
      backdoor.slaThresholdEventsListeningClient().getInvocationTime(issueId)
    initialInvocationTime should be > now

    // wait to make sure current time in millis will be greater then the creation time
    Thread.sleep(1000)
    // The one-second sleep makes later actions happen at a clearly different time than creation.
    System.currentTimeMillis() should be > now

    // change issue - update the description
    val desc = "This is a new description to see what happens when event fired"
    // A description edit changes the issue but not its SLA, so the invocation time and consistency
    // state must stay unchanged.
    updateIssueDescription(createdIssue, desc)
    backdoor.issueClient().get(createdIssue.key()).fields.description should be(desc)

    backdoor
      .slaThresholdEventsListeningClient()
      .getInvocationTime(issueId) should be(initialInvocationTime)

    consistencyTaskClient.getConsistencyData(SDKey).isUpToDate should be(true)

    //  update the goal duration so the ScheduleData will change
    updateGoals(
      SDKey,
      createdTimeMetric.getId,
      allOriginalGoals.map { gr =>
        // Adds one minute to each goal that has a duration, e.g. 45 minutes (2,700,000 ms) becomes
        // 46 minutes (2,760,000 ms); the default goal's empty duration stays empty, and toJava
        // converts the result back to a fugue Option.
        val newDuration =
          scala.Option(gr.getDuration) map { time =>
            Duration(time, TimeUnit.MILLISECONDS).plus(Duration(1, TimeUnit.MINUTES)).toMillis
          } toJava;
        new GoalRequest(Option.some(gr.getId), gr.getJqlQuery, newDuration, Option.none(), gr.isDefaultGoal)
      }
    )

    //run consistency task with expecting outdated schedule data
    runConsistencyTask(true)

    //  update the goal duration back to what it was before so the Schedule Data will change again
    updateGoals(SDKey, createdTimeMetric.getId, allOriginalGoals)

    //run consistency task with expecting outdated schedule data
    runConsistencyTask(true)

    // After changing the goals and restoring them, with consistency runs in between, the
    // invocation time must equal the first one; a final run without changes must keep it too.
    backdoor.slaThresholdEventsListeningClient().getInvocationTime(issueId) should be(initialInvocationTime)
    runConsistencyTask(false)
    backdoor.slaThresholdEventsListeningClient().getInvocationTime(issueId) should be(initialInvocationTime)
  }

  // A goal of 1 hour plus 3 seconds starts the SLA 3 seconds above the 60-minute threshold, so the
  // event arrives only after that delay; pollEvent waits 10,000 ms to cover it, and the event's
  // issue id must match the created issue.
  test("Timed Promise will fire threshold event") {
    rest.asAdmin()
    createdTimeMetric = addNewTimeMetric(Duration(1, TimeUnit.HOURS).plus(Duration(3, TimeUnit.SECONDS)))
    backdoor.asyncUpgradeTaskClient().asAshton()
    backdoor.asyncUpgradeTaskClient().runAllAsyncUpgradeTasksIgnoreErrors()
    val createdIssue = createIssueByPriorityName(BLOCKER_PRIORITY_NAME)

    pollEvent(10000)

    // check if event was fired
    val response = backdoor.slaThresholdEventsListeningClient().stopListeningAndFetchCaughtEvents()
    response.getEvents should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds should have size 1
    response.getEvents.get(0).getTimeMetricExceededThresholds.get(0).getExceededThresholds.getThresholds.get(0).getRemainingTime should be(Duration(1, TimeUnit.HOURS).toMillis)
    response.getEvents.get(0).getIssueId.toString should be(createdIssue.id())
  }

  /**
   * Resends the metric with the same id, name, start and stop conditions and goals, and appends
   * Status Open to its pause list; it reads createdTimeMetric and createMetricRequest, so
   * addNewTimeMetric must run first.
   */
  private def updateTimeMetricWithPausedStateForOpenStatus =
    serviceDeskAgentSlaClient.updateTimeMetric(SDKey,
      new MetricRequest(
        Option.some(createdTimeMetric.getId),
        Option.some(createMetricRequest.getName),
        Option.some(
          new MetricConfigRequest(
            Option.some(new TimeMetricDefinitionRequest(createdTimeMetric.getConfig.getDefinition.getStart, (createdTimeMetric.getConfig.getDefinition.getPause.asScala.toList ++ buildDefinition(MatchCondStatusOpen)).asJava, createdTimeMetric.getConfig.getDefinition.getStop)),
            Option.some(createMetricRequest.getConfig.getGoals)
          )
        )
      )
    )

  // Utility methods for building SLA Conditions
  private def buildDefinition(metadatas: ConditionMetadata*): List[TimeMetricDefinitionEntry] = {
    // Appends entries in argument order, so the definition lists conditions as they were passed;
    // no arguments give an empty list.
    var conditionsList = List.empty[TimeMetricDefinitionEntry]
    metadatas.foreach {
      conditionMetadata =>
        conditionsList = conditionsList ::: List(buildDefinitionEntry(conditionMetadata))
    }
    conditionsList
  }

  /**
   * Copies the four metadata keys into a built definition entry.
   */
  private def buildDefinitionEntry(metadata: ConditionMetadata): TimeMetricDefinitionEntry =
    TimeMetricDefinitionEntry.builder()
      .setPluginKey(metadata.pluginKey)
      .setFactoryKey(metadata.factoryKey)
      .setConditionId(metadata.conditionId)
      .setName(metadata.name)
      .build

  /**
   * Start condition used by addNewTimeMetric.
   */
  private def HitCondIssueCreated: ConditionMetadata = {
    ConditionMetadata(
      pluginKey = "com.atlassian.servicedesk",
      factoryKey = "issue-created-sla-condition-factory",
      conditionId = "issue-created-hit-condition",
      name = "Issue Created"
    )
  }

  /**
   * Stop condition used by addNewTimeMetric.
   */
  private def HitCondResolutionSet: ConditionMetadata = {
    ConditionMetadata(
      pluginKey = "com.atlassian.servicedesk",
      factoryKey = "resolution-sla-condition-factory",
      conditionId = "resolution-set-hit-condition",
      name = "Resolution: Set"
    )
  }

  /**
   * Pause condition appended by updateTimeMetricWithPausedStateForOpenStatus; the issue is created
   * in this status, so the SLA is paused from the start.
   */
  private def MatchCondStatusOpen = {
    ConditionMetadata(
      pluginKey = "com.atlassian.servicedesk",
      factoryKey = "status-sla-condition-factory",
      conditionId = "1",
      name = "Status: Open"
    )
  }
}
