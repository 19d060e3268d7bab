/*
 * Integration tests for the service desk's SLA handling, run through JUnit against a live instance
 * using REST, form and backdoor clients. The first test checks that an SLA reconstruction, or
 * repair, keeps the time-to-resolution values unchanged when asked to. It also checks that the
 * repair is refused with 403 for one user, and it counts the issue properties each reconstruction
 * writes. The second test limits a calendar to a single working day, points the metric's goal at
 * it, and checks the SLA search functions before and after restoring all-week hours. The clients
 * share environmentData, and each test switches the clients it uses to the admin user before
 * calling them.
 */
package it.com.tormevex.servicedesk.rest

import java.util.Calendar
import java.util.concurrent.TimeUnit.HOURS

import com.atlassian.jira.rest.api.issue.{IssueFields, ResourceRef}
import com.atlassian.servicedesk.webtest.client.{SLAFieldValueClient, SLAReconstructClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.sla.GoalClient
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalRequest, GoalsRequest}
import com.atlassian.servicedesk.webtest.json.models.{CompleteSLADebugResponse, OngoingSLADebugResponse, SLADebugValueResponse, SLAValueResponse}
import io.atlassian.fugue.Option
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.client.workinghours.{Calendar => CalendarModel, CalendarClient, WorkingTime}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

/**
 * Base tests for SLA.
 */
@RunWith(classOf[JUnitRunner])
class ServiceDeskSLABaseTest extends ServiceDeskFunSuite with RestSupport
  with ServiceDeskWebClient with ServiceDeskDataRestore
  with BaseTestData with ServiceDeskTestMatcher with ServiceDeskTestUtil with SLAReconstructClient {

  //Just a bit of padding.
  val timeFudgeFactoryMillis = 1500L

  /**
   * Built once per suite instance from the shared environment data; both tests switch goalClient,
   * serviceDeskAgentSlaClient, slaFieldValueClient and consistencyTaskClient to the admin user
   * with as(...) before use, while calendarClient is used without such a call.
   */
  val calendarClient = new CalendarClient(environmentData)
  val goalClient = new GoalClient(environmentData)
  val serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData)
  val slaFieldValueClient = new SLAFieldValueClient(environmentData)
  val consistencyTaskClient = new SlaConsistencyTaskClient(environmentData)

  /**
   * Converts whole hours to milliseconds, so working-time bounds are offsets within a day: h(0) =
   * 0 and h(24) = 86,400,000, covering the full day.
   */
  private def h(hours: Long): Long = HOURS.toMillis(hours)

  /**
   * Maps a Sunday-based weekday index (0 to 6) to the index two days away, always staying inside
   * the seven-entry list: Friday 5 gives 3 (Wednesday), Saturday 6 gives 4 (Thursday), Tuesday 2
   * gives 4 (Thursday), and Sunday 0 gives 2 (Tuesday). The result is never the current day, and
   * it ranges over 2 to 6.
   */
  private def getIndexToKeep(indexDate: Int): Int = {
    if (indexDate > 4) {
      indexDate - 2
    } else {
      indexDate + 2
    }
  }

  /**
   * Puts the Resolution field on the default screen, then sets it to the resolution with id 1
   * through the backdoor. In both tests the time-to-resolution SLA afterwards reports one complete
   * cycle and no running one.
   */
  private def resolveIssue(issueKey: String): Unit = {
    backdoor.screens().addFieldToScreen(defaultScreenName, "Resolution")
    val issueFields: IssueFields = new IssueFields
    issueFields.resolution(ResourceRef.withId("1"))
    backdoor.issues().setIssueFields(issueKey, issueFields)
  }

  /**
   * Reshapes a field value into the debug form returned by reconstruction so the two can be
   * compared with plain equality. A null ongoing cycle becomes None, and complete cycles keep
   * their order. Only the goal id, start time and paused flag of the ongoing cycle are carried
   * over.
   */
  private def convertToDebugSla(slaValueResponse: SLAValueResponse): SLADebugValueResponse = {
    val ongoingCycle = slaValueResponse.getOngoingCycle
    val ongoingSLAData = if (ongoingCycle != null) {
      Some(OngoingSLADebugResponse(ongoingCycle.getGoalId, ongoingCycle.getStartTime, ongoingCycle.getIsPaused))
    } else {
      None
    }

    SLADebugValueResponse(slaValueResponse.getCustomFieldName, slaValueResponse.getCustomFieldId,
      slaValueResponse.getCompleteCycles.asScala.map(
        completed => {
          // Copies each complete cycle's succeeded flag, goal time, elapsed time, calendar name,
          // start time and stop time, in the order CompleteSLADebugResponse takes them.
          CompleteSLADebugResponse(completed.getSucceeded, completed.getGoalTime, completed.getElapsedTime,
            completed.getCalendarName, completed.getStartTime, completed.getStopTime)
        }
      ).toList, ongoingSLAData)
  }

  // Creates an issue, repairs its SLAs while it is running, resolves it, and repairs again. After
  // each repair the debug output must equal the field values. It then repairs two issues together
  // and counts the issue properties each reconstruction leaves behind.
  test("SLA Admin Resource repairs metric values") {
    //lets get the metric data
    val startTime = System.currentTimeMillis()
    form.asAdmin
    // The request is made through the form client as admin. The issue key and id are read from the
    // returned JSON, and the id is used later for the property lookups.
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(1L, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help right now"))
    val issueKey = getIssueKeyFromIssueJson(jsonRequest)
    val issueId = getIssueIdFromIssueJson(jsonRequest)

    rest.asPatricia()
    // The same reconstruction is expected to be refused with 403 for this user before the test
    // switches to admin.
    reconstructIssueSLAsWithExpectedStatus(List(issueKey), 403, None)

    rest.asAdmin()

    serviceDeskAgentSlaClient.as("admin")
    slaFieldValueClient.as("admin")
    consistencyTaskClient.as("admin")
    //the metrics are deterministic order
    //SLA Resource gives us info about SLAs
    val timeToResolutionMetric = serviceDeskAgentSlaClient.getTimeMetric(SDKey, 1)

    // Only the time-to-resolution field is kept, and exactly one match is expected; a count other
    // than one fails here before head is used.
    val slaInitialResponses: List[SLAValueResponse] = slaFieldValueClient.getFieldSla(issueKey).asScala.filter(_.getCustomFieldId == timeToResolutionMetric.getCustomFieldId).toList
    slaInitialResponses.size should be(1)
    val slaInitialResponse = slaInitialResponses.head
    slaInitialResponse.getCompleteCycles should be('empty)

    val initialOngoing = slaInitialResponse.getOngoingCycle
    // A freshly created issue must have a running, not-paused, not-failed cycle. The start-time
    // check allows the time elapsed since startTime plus 1500 ms: with 800 ms elapsed, the start
    // must lie within 2300 ms of now.
    initialOngoing.getIsPaused should equal(false)
    initialOngoing.getHasFailed should equal(false)
    (initialOngoing.getStartTime: Long) should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))

    //need to make sure the time moves on
    Thread.sleep(10)
    //repair them with no change
    val repairSlaResponse1 = reconstructIssueSLAs(List(issueKey), Some(true))
    // The reconstruct response holds failures and a map of successes keyed by issue key. This
    // issue must appear exactly once, with no failures.
    repairSlaResponse1.failures should be('empty)
    repairSlaResponse1.successes.filterKeys(_ == issueKey).size should be(1)

    // Takes this issue's debug values and filters them to the time-to-resolution field, just as
    // the field values were filtered above.
    val repairResults1: List[SLADebugValueResponse] = repairSlaResponse1.successes.filterKeys(_ == issueKey).values.head.filter(_.customFieldId == timeToResolutionMetric.getCustomFieldId)
    repairResults1.size should be(1)
    val repairResult1 = repairResults1.head

    // value fails the test if the repaired SLA has no ongoing cycle.
    val slaRepairedOngoing = repairResult1.ongoingSLAData.value
    slaRepairedOngoing.paused should equal(false)
    slaRepairedOngoing.startTime should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    repairResult1.completeSLAData should be('empty)

    //the debug information after a repair should gel with what is expected
    slaFieldValueClient.getFieldSla(issueKey).asScala.filter(_.getCustomFieldId == timeToResolutionMetric.getCustomFieldId).map(convertToDebugSla).toList should be(repairResults1)

    // Resolving turns the running cycle into a completed one, which the next checks rely on.
    resolveIssue(issueKey)

    val slaResolvedResponses = slaFieldValueClient.getFieldSla(issueKey).asScala.filter(_.getCustomFieldId == timeToResolutionMetric.getCustomFieldId).toList
    slaResolvedResponses.size should be(1)
    val slaResolvedResponse = slaResolvedResponses.head
    // Exactly one complete cycle is expected after resolution, and it must have met its goal.
    slaResolvedResponse.getCompleteCycles.size should be(1)
    val slaCompleted = slaResolvedResponse.getCompleteCycles.get(0)

    (slaCompleted.getStartTime: Long) should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    slaCompleted.getSucceeded should equal(true)

    //need to make sure the time moves on
    Thread.sleep(10)
    //repair them with no change
    val repairSlaResponse2 = reconstructIssueSLAs(List(issueKey), Some(true))
    repairSlaResponse2.failures should be('empty)
    repairSlaResponse2.successes.filterKeys(_ == issueKey).size should be(1)

    val repairResults2: List[SLADebugValueResponse] = repairSlaResponse2.successes.filterKeys(_ == issueKey).values.head.filter(_.customFieldId == timeToResolutionMetric.getCustomFieldId)
    repairResults2.size should be(1)
    val repairResult2 = repairResults2.head

    // head throws if the repair returned no complete cycle, so an empty result fails the test
    // here.
    val slaRepairedCompleted = repairResult2.completeSLAData.head
    slaRepairedCompleted.startTime should be(System.currentTimeMillis() +- (System.currentTimeMillis() - startTime + timeFudgeFactoryMillis))
    slaRepairedCompleted.succeeded should equal(true)
    repairResult2.ongoingSLAData should be('empty)

    //the debug information after a repair should gel with what is expected
    slaFieldValueClient.getFieldSla(issueKey).asScala.filter(_.getCustomFieldId == timeToResolutionMetric.getCustomFieldId).map(convertToDebugSla) should be(repairResults2)

    //Repair several issues at once
    form.asAdmin
    // A second issue is created so that both issues can be repaired in one request; both keys must
    // appear in the successes.
    val jsonRequest2 = makeServiceDeskRequestWithXsrfToken(1L, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help right now again"))
    val issueKey2 = getIssueKeyFromIssueJson(jsonRequest2)
    val issueId2 = getIssueIdFromIssueJson(jsonRequest2)

    //need to make sure the time moves on
    Thread.sleep(10)
    //repair all of them with no change
    val repairSlaResponse3 = reconstructIssueSLAs(List(issueKey, issueKey2), Some(true))
    repairSlaResponse3.failures should be('empty)
    repairSlaResponse3.successes.keySet should be(Set(issueKey, issueKey2))

    // Issue properties record every reconstruction. The first issue has had three no-change runs
    // (two alone and one with the second issue), and each run adds three keys per suffix, giving
    // 9. The second issue has had one run, giving 3. No run so far has written a nochange key.
    val propertyKeys: List[String] = backdoor.issuePropertyBackdoorClient().getAllIssuePropertyKeys("admin", issueId).asScala.toList
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(9)
    propertyKeys.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(0)

    val propertyKeys2: List[String] = backdoor.issuePropertyBackdoorClient().getAllIssuePropertyKeys("admin", issueId2).asScala.toList
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(3)
    propertyKeys2.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(0)

    //need to make sure the time moves on
    Thread.sleep(10)
    //repair them with change
    reconstructIssueSLAs(List(issueKey), Some(false))
    //do the second one with default change (make sure that no change is still no change)
    reconstructIssueSLAs(List(issueKey2), None)

    // After the run with Some(false), the before and after counts stay at 9. Meanwhile
    // customfieldid and userkey rise by 3 to 12, and three nochange keys appear.
    val propertyKeys3: List[String] = backdoor.issuePropertyBackdoorClient().getAllIssuePropertyKeys("admin", issueId).asScala.toList
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(9)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(9)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(12)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(12)
    propertyKeys3.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(3)

    // The second issue, repaired with None, shows the same pattern as the Some(false) run: before
    // and after stay at 3, customfieldid and userkey reach 6, and nochange reaches 3.
    val propertyKeys4: List[String] = backdoor.issuePropertyBackdoorClient().getAllIssuePropertyKeys("admin", issueId2).asScala.toList
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.before")) should be(3)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.after")) should be(3)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.customfieldid")) should be(6)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.userkey")) should be(6)
    propertyKeys4.count(_.endsWith("sla.admin.reconstruct.resource.nochange")) should be(3)
  }

  // Creates an issue while the SLA calendar has no working hours that day. The search functions
  // must then report the SLA as running but outside calendar hours. Once all-week hours are
  // restored and the consistency task has run, they must report it as within hours, and after
  // resolution as completed only.
  test("SLA is within calendar hours") {
    rest.asAdmin()

    goalClient.as("admin")
    serviceDeskAgentSlaClient.as("admin")
    consistencyTaskClient.as("admin")

    // Context that attaches the calendar to this service desk by owner and id.
    val context = new java.util.HashMap[String, String]()
    context.put("owner", "com.atlassian.servicedesk")
    context.put("id", SDId.toString)

    // The seven days are listed Sunday first, so the list index matches DAY_OF_WEEK minus 1 as
    // used below. Every day runs from h(0) to h(24).
    val workingTimes = List(
      WorkingTime.builder().setWeekday("sunday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("monday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("tuesday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("wednesday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("thursday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("friday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build(),
      WorkingTime.builder().setWeekday("saturday").setStart(h(0)).setEnd(h(24)).setDisabled(false).build()
    )

    //Keep working hours only for a single day two days away from the current day of the week,
    //so that the new issue is created outside of the calendar hours.
    //This is assuming that the week day has been calculated in the same timezone as the working hours.
    val indexDate = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    // A single entry is kept, two days away from today.
    val workingTimesModified = List(workingTimes(getIndexToKeep(indexDate)))

    // The calendar uses the Sydney timezone, and its working hours are read in that zone.
    val calendar = calendarClient.create(CalendarModel.builder()
      .setName("Hacked 24/7 Test")
      .setTimezoneId("Australia/Sydney")
      .setContext(context)
      .setWorkingTimes(workingTimesModified.asJava).build())

    val timeToResolutionMetric = serviceDeskAgentSlaClient.getTimeMetric(SDKey, 1)

    // The goal is 7,200,000 ms, which equals h(2), measured against the new calendar.
    val allRemainingGoal = new GoalRequest(Option.none(), "", Option.some(7200000L), Option.some(calendar.getId), true)
    // updateAll replaces the metric's goals with this list, so exactly one goal must come back.
    val updatedGoals = goalClient.updateAll(SDKey, timeToResolutionMetric.getId, new GoalsRequest(List(allRemainingGoal).asJava))
    updatedGoals.size should equal(1)

    form.asAdmin
    val jsonRequest = makeServiceDeskRequestWithXsrfToken(1L, RequestTypeId, Map("reporter" -> "admin", "summary" -> "i need help"))
    val issueKey = getIssueKeyFromIssueJson(jsonRequest)

    // Outside working hours the SLA is expected to be running and not paused, and to match !=
    // withinCalendarHours() but not = withinCalendarHours().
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

    // Fix the workingTimes back to 24/7.
    calendarClient.update(CalendarModel.builder(calendar).setWorkingTimes(new java.util.ArrayList[WorkingTime](workingTimes.asJava)).build())
    // The calendar change is applied to existing SLA values only after the consistency task has
    // been queued and has finished. The searches below depend on waiting for it.
    consistencyTaskClient.queueServiceDesk(SDKey)
    consistencyTaskClient.waitUntilConsistencyOk(SDKey)

    // With 24/7 hours the SLA matches running() and withinCalendarHours(), both alone and
    // combined, and no longer matches the negated forms.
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

    // After resolution, neither = nor != withinCalendarHours() matches. The issue is found only by
    // completed().
    resolveIssue(issueKey)

    val resultsNotWithinHours3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" != withinCalendarHours())""").asScala.toList
    resultsNotWithinHours3.headOption should be('empty)

    val resultsWithinHours3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = withinCalendarHours())""").asScala.toList
    resultsWithinHours3.headOption should be('empty) //dont count resolved issues

    val resultsCompleted3 = searchIssues(s"""issuekey = $issueKey and ("Time to resolution" = completed())""").asScala.toList
    resultsCompleted3.headOption.map(_.key).value should be(issueKey)
  }
}
