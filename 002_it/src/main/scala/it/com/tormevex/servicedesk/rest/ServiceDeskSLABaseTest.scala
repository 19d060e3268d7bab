/*
 * Integration tests for service desk SLAs, run against a live instance through REST, form,
 * backdoor and search helpers. One test creates requests and calls the admin SLA reconstruct
 * endpoint before and after resolution. It checks that each result matches the SLA field value and
 * counts the issue properties each call leaves behind. The other test gives a time metric a single
 * goal tied to a new working-hours calendar, then checks the JQL SLA functions as the calendar
 * changes and the issue is resolved. Each test logs in as admin first, then points the clients at
 * admin before using them.
 */
package it.com.tormevex.servicedesk.rest

import java.util
import java.util.Calendar.DAY_OF_WEEK
import java.util.concurrent.TimeUnit.HOURS

import com.atlassian.fugue.Option
import com.atlassian.jira.plugin.workinghours.test.client.{Calendar, CalendarClient, WorkingTime}
import com.atlassian.jira.rest.api.issue.{IssueFields, ResourceRef}
import com.atlassian.servicedesk.webtest.client.{SLAFieldValueClient, SLAReconstructClient, SlaConsistencyClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.sla.GoalClient
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.json.models._
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalsRequest}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

/**
 * The mixed-in traits supply the rest, form and backdoor sessions, SDKey, SDId, RequestTypeId and
 * environmentData used below, plus the request, search, reconstruct and consistency helpers.
 */
@RunWith(classOf[JUnitRunner])
class ServiceDeskSLABaseTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebClient with ServiceDeskDataRestore with BaseTestData with TestConstants with ServiceDeskTestMatcher with ServiceDeskTestUtil with SLAFieldValueClient with SLAReconstructClient with SlaConsistencyClient {

  /**
   * Converts hours to milliseconds for working-time ranges, e.g. h(24) = 86,400,000, so each
   * WorkingTime below spans a whole day.
   */
  private def h(hours:Long):Long = { HOURS.toMillis(hours) }

  /**
   * Tolerance added to the test's elapsed time when comparing SLA start times with now; after 800
   * ms of test time a start time must lie within 2,300 ms of the current time.
   */
  val timeFudgeFactoryMillis = 1500L

  /**
   * These clients carry their own user, set with as("admin") inside each test before any call.
   */
  val calendarClient = new CalendarClient(environmentData)
  val goalClient = new GoalClient(environmentData)
  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)

  /**
   * Returns a weekday index exactly two days from indexDate and still within 0..6: 0..4 map to
   * 2..6, and 5..6 map to 3..4 (e.g. Friday 5 gives Wednesday 3), so the kept day is never today.
   */
  private def getIndexToKeep(indexDate:Int) = if(indexDate > 4) { indexDate - 2 } else { indexDate + 2 }

  test("SLA Admin Resource repairs metric values") {
    val startTime = System.currentTimeMillis()
    form.asAdmin()

    // Creates the request as admin through the portal form; the returned JSON yields both the key
    // and the numeric id, which the issue-property checks need.
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(1, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help right now"))
    val issueKey = getIssueKeyFromIssueJson(jsonRequest)
    val issueId = getIssueIdFromIssueJson(jsonRequest)

    //Not Admin
    rest.asPatricia()
    // A non-admin user must get 403 from the reconstruct endpoint.
    reconstructIssueSLAsWithExpectedStatus(List(issueKey), 403, None)

    rest.asAdmin()
    serviceDeskAgentSlaClient.as("admin")
    // Metric 1 of the service desk; its custom field id is used throughout to pick this metric's
    // value out of every SLA list.
    val timeToResolutionMetric = serviceDeskAgentSlaClient.getTimeMetric(SDKey, 1)

    //SLA Hasn't been calculated yet
    val slaInitialResponses = getFieldSla(issueKey).filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
    slaInitialResponses.size should be(1)
    val slaInitialResponse = slaInitialResponses.head

    slaInitialResponse.completeCycles() should be('empty)
    val initialOngoing = slaInitialResponse.ongoingCycle().value
    initialOngoing.isPaused should be(false)
    initialOngoing.hasFailed should be(false)
    // The spread is the test's elapsed time plus the fudge, so the lower bound works out to
    // startTime - 1500: the cycle must have started after roughly the start of this test.
    initialOngoing.startTime() should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))

    //NEED TO WAIT SO CHANGE HAPPENS
    Thread.sleep(10)
    //Repair SLA
    val repairSlaResponse1 = reconstructIssueSLAs(List(issueKey), Some(true))

    // The second argument of reconstructIssueSLAs is Some(true) here; the later calls pass
    // Some(false) and None, and the property counts show how the runs differ.
    repairSlaResponse1.failures() should be('empty)
    repairSlaResponse1.successes().filterKeys(_ == issueKey).size should be(1)

    // Successes map issue keys to lists of per-field results, so the list for this issue is
    // narrowed to the single entry for the metric's field.
    val repairResults1 = repairSlaResponse1.successes().filterKeys(_ == issueKey).values.head.filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
    repairResults1.size should be(1)

    //SLA Hasn't been calculated yet
    val repairResult1 = repairResults1.head
    val slaRepairedOngoing = repairResult1.ongoingSLAData().value
    slaRepairedOngoing.paused() should be(false)
    slaRepairedOngoing.startTime() should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    repairResult1.completeSLAData() should be('empty)

    //ensure get sla still the same after repair
    getFieldSla(issueKey)
      .filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
      .map(convertToDebugSla) should be(repairResults1)

    // Resolving should move the SLA from an ongoing cycle into exactly one completed cycle.
    resolveIssue(issueKey)
    val slaResolvedResponses = getFieldSla(issueKey).filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
    slaResolvedResponses.size should be(1)
    val slaResolvedResponse = slaResolvedResponses.head
    slaResolvedResponse.completeCycles().size should be(1)
    val slaCompleted = slaResolvedResponse.completeCycles().head
    slaCompleted.startTime() should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    slaCompleted.succeeded() should be(true)

    //NEED TO WAIT SO CHANGE HAPPENS
    Thread.sleep(10)
    //Repair SLA
    val repairSlaResponse2 = reconstructIssueSLAs(List(issueKey), Some(true))
    // Reconstructing after resolution must reproduce the completed, succeeded cycle and leave no
    // ongoing cycle.
    repairSlaResponse2.failures() should be('empty)
    repairSlaResponse2.successes().filterKeys(_ == issueKey).size should be(1)

    val repairResults2 = repairSlaResponse2.successes().filterKeys(_ == issueKey).values.head.filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
    repairResults2.size should be(1)
    val repairResult2 = repairResults2.head
    val slaRepairedCompleted = repairResult2.completeSLAData().head
    slaRepairedCompleted.startTime() should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    slaRepairedCompleted.succeeded() should be(true)
    repairResult2.ongoingSLAData() should be('empty)

    //ensure get sla still the same after repair
    getFieldSla(issueKey)
      .filter(_.customFieldId() == timeToResolutionMetric.getCustomFieldId)
      .map(convertToDebugSla) should be(repairResults2)

    //create issue 2
    form.asAdmin()
    // A fresh second request, so the next reconstruct covers one issue with history and one
    // without.
    val jsonRequest2 = makeServiceDeskRequestWithXsrfToken(1, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help right now again"))
    val issueKey2 = getIssueKeyFromIssueJson(jsonRequest2)
    val issueId2 = getIssueIdFromIssueJson(jsonRequest2)

    //NEED TO WAIT SO CHANGE HAPPENS
    Thread.sleep(10)

    //Repair both issues with no change SLA
    val repairSlaResponse3 = reconstructIssueSLAs(List(issueKey,issueKey2), Some(true))
    repairSlaResponse3.failures() should be('empty)
    // Both issues must be reported as successes and no others.
    repairSlaResponse3.successes().keySet should be(Set(issueKey,issueKey2))

    //Issue 1 should have resource issue properties created (before/after)
    val propertyKeys = backdoor.issuePropertyBackdoorClient.getAllIssuePropertyKeys("admin", issueId)
    // Issue 1 has now been through three forced reconstructions and issue 2 through one, so the
    // expected counts imply three of each property suffix per forced call (3 × 3 = 9).
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(9)
    // Forced runs record no nochange property.
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(0)

    //Issue 2 should have resource issue properties created (before/after)
    val propertyKeys2 = backdoor.issuePropertyBackdoorClient.getAllIssuePropertyKeys("admin", issueId2)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(0)

    //NEED TO WAIT SO CHANGE HAPPENS
    Thread.sleep(10)

    //Reconstruct issue one with force false and issue two without force
    reconstructIssueSLAs(List(issueKey), Some(false))
    // Passing None for issue 2 is expected to behave like Some(false) for issue 1, as the matching
    // counts below show.
    reconstructIssueSLAs(List(issueKey2), None)

    //Nochange should have been applied to First Issue - past items should have no change
    val propertyKeys3 = backdoor.issuePropertyBackdoorClient.getAllIssuePropertyKeys("admin", issueId)
    // The non-forced run adds no before or after entries, which stay at 9. It adds three
    // customfieldid, three userkey and three nochange entries, giving 12, 12 and 3.
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(9)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(9)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(12)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(12)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(3)

    //Nochange should have been applied to Second Issue as well
    val propertyKeys4 = backdoor.issuePropertyBackdoorClient.getAllIssuePropertyKeys("admin", issueId2)
    // Same growth on issue 2: before and after stay at 3, customfieldid and userkey go from 3 to
    // 6, and nochange appears three times.
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(3)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(3)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(6)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(6)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(3)
  }

  // Relies on the JQL SLA functions following the goal's calendar. The calendar first leaves out
  // the current day, then covers every day, and finally the issue is resolved.
  test("SLA is within calendar hours") {
    rest.asAdmin()
    goalClient.as("admin")
    serviceDeskAgentSlaClient.as("admin")

    // The context ties the calendar to this service desk by its id; the timezone is fixed to
    // Sydney, independent of the JVM's zone.
    var paris = new Calendar()
    paris.name = "Hacked 24/7 Test"
    paris.timezoneId = "Australia/Sydney"
    paris.context = new util.HashMap(Map(
      "owner" -> "com.atlassian.servicedesk",
      "id" -> SDId.toString).asJava)

    // Sunday comes first so that a list index equals DAY_OF_WEEK - 1.
    val workingTimes = List(
      new WorkingTime("sunday", h(0), h(24)),
      new WorkingTime("monday", h(0), h(24)),
      new WorkingTime("tuesday", h(0), h(24)),
      new WorkingTime("wednesday", h(0), h(24)),
      new WorkingTime("thursday", h(0), h(24)),
      new WorkingTime("friday", h(0), h(24)),
      new WorkingTime("saturday", h(0), h(24))

    )

    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the JVM's default zone, giving 0..6.
    // The two-day gap keeps the chosen day off the current day even when that zone and Sydney fall
    // on adjacent dates.
    val indexDate = java.util.Calendar.getInstance().get(DAY_OF_WEEK) - 1
    // With only that one day left, the current moment falls outside calendar hours.
    val workingTimesModified = List(workingTimes.apply(getIndexToKeep(indexDate)))
    paris.workingTimes = new util.ArrayList(workingTimesModified.asJava)

    // The created calendar is reassigned because the goal needs its server-assigned id.
    paris = calendarClient.create(paris)

    val timeToResolutionMetric = serviceDeskAgentSlaClient.getTimeMetric(SDKey, 1)

    // A single goal of 2 × 3,600,000 = 7,200,000 ms measured against the new calendar; updateAll
    // with one goal must leave exactly one.
    val allRemainingGoal = new GoalRequest(Option.none(), "", Option.some(2 * HOURS.toMillis(1)), Option.some(paris.id), true)
    val updatedGoals = goalClient.updateAll(SDKey, timeToResolutionMetric.getId, new GoalsRequest(List(allRemainingGoal).asJava))
    updatedGoals.size() should equal(1)

    form.asAdmin()
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(1, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help"))
    val issueKey = getIssueKeyFromIssueJson(jsonRequest)

    // Outside calendar hours the SLA should read as running and not paused, and as not within
    // calendar hours.
    val resultsPaused1 = searchIssues(s"""issuekey = $issueKey and "Time to resolution" = paused()""").asScala.toList
    resultsPaused1.headOption should be('empty)

    val resultsRunning1 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = running())""").asScala.toList
    resultsRunning1.headOption.map(_.key).value should be(issueKey)

    val resultsNotPaused1 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" != paused())""").asScala.toList
    resultsNotPaused1.headOption.map(_.key).value should be(issueKey)

    val resultsNotWithinHours1 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" != withinCalendarHours())""").asScala.toList
    resultsNotWithinHours1.headOption.map(_.key).value should be(issueKey)

    val resultsWithinHours1 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsWithinHours1.headOption should be('empty)

    val resultsRunningWithinHours1 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = running() and "Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsRunningWithinHours1.headOption should be('empty)

    // Restores all seven full days, so the current moment is now within calendar hours.
    paris.workingTimes = new util.ArrayList(workingTimes.asJava)
    calendarClient.update(paris)

    // Queues the service desk and waits for consistency so the searches below see SLA data
    // recomputed with the new calendar.
    queueServiceDesk(SDKey)
    waitUntilConsistencyOk(SDKey)

    // Now running and within calendar hours must both match, alone and combined.
    val resultsRunning2 = searchIssues(s"""issuekey = $issueKey and "Time to resolution" = running()""").asScala.toList
    resultsRunning2.headOption.map(_.key).value should be(issueKey)

    val resultsNotRunning2 = searchIssues(s"""issuekey = $issueKey and "Time to resolution" != running()""").asScala.toList
    resultsNotRunning2.headOption should be('empty)

    val resultsNotWithinHours2 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" != withinCalendarHours())""").asScala.toList
    resultsNotWithinHours2.headOption should be('empty)

    val resultsWithinHours2 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsWithinHours2.headOption.map(_.key).value should be(issueKey)

    val resultsRunningWithinHours2 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = running() and "Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsRunningWithinHours2.headOption.map(_.key).value should be(issueKey)

    // After resolution neither = nor != withinCalendarHours() matches, while completed() does.
    resolveIssue(issueKey)

    val resultsNotWithinHours3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" != withinCalendarHours())""").asScala.toList
    resultsNotWithinHours3.headOption should be('empty)

    val resultsWithinHours3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsWithinHours3.headOption should be('empty)

    val resultsCompleted3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = completed())""").asScala.toList
    resultsCompleted3.headOption.map(_.key).value should be(issueKey)

  }

  /**
   * Adds Resolution to the default screen before setting it, then sets the resolution with id 1
   * through the backdoor.
   */
  private def resolveIssue(issueKey: String): Unit = {
    backdoor.screens().addFieldToScreen(defaultScreenName, "Resolution")
    val issueFields = new IssueFields()
    issueFields.resolution(ResourceRef.withId("1"))

    backdoor.issues().setIssueFields(issueKey, issueFields)
  }

  /**
   * Reshapes a field SLA value into the debug form the reconstruct endpoint returns, so the two
   * can be compared with should be. The ongoing cycle keeps its goal id, start time and paused
   * flag. Completed cycles keep success, goal time, elapsed time, calendar name, and start and
   * stop times.
   */
  private def convertToDebugSla(slaValueResponse: SLAValueResponse): SLADebugValueResponse = {
    val customFieldId = slaValueResponse.customFieldId
    val customFieldName = slaValueResponse.customFieldName
    val ongoingSLAData = slaValueResponse.ongoingCycle().map(ongoing => new OngoingSLADebugResponse(ongoing.goalId, ongoing.startTime, ongoing.isPaused))
    val completeSLAData = slaValueResponse.completeCycles().map(completed => new CompleteSLADebugResponse(completed.succeeded, completed.goalTime, completed.elapsedTime, completed.calendarName, completed.startTime, completed.stopTime))
    new SLADebugValueResponse(customFieldName, customFieldId, completeSLAData, ongoingSLAData)
  }
}
