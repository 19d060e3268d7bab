/*
 * Integration tests for the service desk report REST endpoints, each run through the shared
 * `reportClient` after it is switched to a user with `as`. They cover input validation, creating
 * and editing reports, reading and deleting them, agent permission limits, reading a report after
 * a time zone change, and averaging satisfaction ratings. The "Get and delete Report" and "Agent
 * Report Permissions" tests each take the first report the backdoor lists for project one's
 * service desk. They therefore need at least one report to exist, and deleting one changes what
 * the later test sees.
 */
package it.com.tormevex.servicedesk.rest

import java.util.Calendar

import com.atlassian.fugue.Option
import com.atlassian.fugue.converters.ScalaConverters._
import com.atlassian.servicedesk.webtest.client.ReportClient.SeriesRequest
import com.atlassian.servicedesk.webtest.client.{RequestTypeFieldClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionError
import com.atlassian.servicedesk.webtest.json.models.{ProfileUpdateRequest, ReqDetailsResponse}
import com.google.common.collect.Lists
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.apache.commons.lang.RandomStringUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class ReportResourceTest extends ServiceDeskFunSuite
  with RestSupport with ServiceDeskTestMatcher
  with ServiceDeskAdminClient with BasicTestSetup
  with ServiceDeskWebClient with RequestTypeFieldClient {

  /**
   * Set in the time zone test to the admin profile that is sent to `updateUserProfile`.
   */
  var userProfile: ProfileUpdateRequest = _
  var reqDetail: ReqDetailsResponse = _

  /**
   * Small png image as a data URI
   */
  private val imageDataURI = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA0AAAANCAYAAABy6+R8AAAAOElEQVQoz2NgIBH8//8fwsjNzf1PDIZrgnGIASC1A6gJn1/w2oRLA0HnYdMwCAKCaE1kpQhy0h4AVz6Yhl8Qyr8AAAAASUVORK5CYII="

  /**
   * Creates one request in project one as the agent, then uses the backdoor to attach a feedback
   * rating with an explicit timestamp. This lets a test place satisfaction scores in the past
   * without waiting for real time to pass.
   */
  private def createONEIssueWithRating(summary: String, rating: Int, time: Long): Unit = {
    rest.executeAsUser(AGENT_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE, { () =>
      val issueKey: String = createRequest(ADMIN,
        projectOnePortalId,
        projectOneGetItHelpRequestTypeId,
        Map("reporter" -> AGENT_FOR_PROJECT_ONE, "summary" -> summary, "description" -> "This is a test ticket for CSAT"))

      backdoor.requestFeedbackBackdoorClient.setFeedbackWithTime(issueKey, rating, "Feedback comment", time)
    })
  }

  /**
   * Returns epoch milliseconds for the current moment shifted back by `minusDay` days. For
   * example, 6 gives six days ago and 0 gives now. Because `Calendar.add` is used, the shift rolls
   * correctly across month and year boundaries.
   */
  private def createTimeBeforeNowByDay(minusDay: Int): Long = {
    val cal = Calendar.getInstance()
    cal.add(Calendar.DAY_OF_MONTH, 0 - minusDay)
    cal.getTime.getTime
  }

  // Each call expects an HTTP 400 and checks that the response carries one specific error message.
  // The cases are an unknown project key, 21 series against a limit of 20, an empty name, and a
  // 251-character name against a limit of 250.
  test("Add Report Errors") {
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())

    reportClient.validateReportWithFailure("DERP", "-1", 1L, "This is a valid report name", 1, Lists.newArrayList(), 400).getErrors.toScala should contain (
      new ErrorCollectionError("Project was not found"))
    reportClient.validateReportWithFailure(projectOneKey, "-1", 1L, "This is a valid report name", 1, reportClient.getSeriesList(21), 400).getErrors.toScala should contain (
      new ErrorCollectionError("You cannot add more than 20 series to your report"))
    reportClient.createReportWithFailure(projectOneKey, "-1", 1L, "", 1, Lists.newArrayList(), 400).getErrors.toScala should contain (
      new ErrorCollectionError("Please give this report a name"))
    reportClient.createReportWithFailure(projectOneKey, "-1", 1L, RandomStringUtils.randomAlphabetic(251), 1, Lists.newArrayList(), 400).getErrors.toScala should contain (
      new ErrorCollectionError("Report names cannot be more than 250 characters"))
  }

  // Creates one report with no series and one with the average series, then swaps them by editing.
  // The first report gets the count series and the second gets an empty list. The validate calls
  // confirm the swapped state.
  test("Add and edit report successfully") {
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())

    val firstReport = reportClient.createReport(projectOneKey, "-1", 1, "First report with no series", 1, Lists.newArrayList())
    val secondReport = reportClient.createReport(projectOneKey, "-1", 1, "Second report have Average list series", 1, SeriesRequest.AVERAGE_LIST)

    val serviceDeskId = projectOneResponse.getServiceDeskId
    reportClient.editReport(projectOneKey, firstReport.getId.toString, serviceDeskId, "This is a valid report name", 1, SeriesRequest.COUNT_LIST)
    reportClient.editReport(projectOneKey, secondReport.getId.toString, serviceDeskId, "This is a valid report name", 1, Lists.newArrayList())

    reportClient.validateEditReport(projectOneKey, firstReport.getId.toString, 1, "This is a valid report name", 1, Lists.newArrayList())
    reportClient.validateEditReport(projectOneKey, secondReport.getId.toString, 1, "This is a valid report name", 1, SeriesRequest.COUNT_LIST)
  }

  // Reads, then deletes, the first listed report. Repeating both the delete and the read on the
  // same id must then return 404, which shows the deletion took effect.
  test("Get and delete Report") {
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())
    val reports = backdoor.reportClient.getServiceDeskAllReport(projectOneResponse.getServiceDeskId.toInt)

    reportClient.getReport(projectOneKey, reports.get(0).getId.toString)
    reportClient.deleteReport(projectOneKey, reports.get(0).getId.toString)
    reportClient.deleteReportWithFailure(projectOneKey, reports.get(0).getId.toString, 404)
    reportClient.getReportWithFailure(projectOneKey, reports.get(0).getId.toString, 404)
  }

  // An agent may read a report, but delete, create and edit must each be refused with 403.
  test("Agent Report Permissions") {
    reportClient.as(AGENT_FOR_PROJECT_ONE, Option.none())
    val reports = backdoor.reportClient.getServiceDeskAllReport(projectOneResponse.getServiceDeskId.toInt)
    val validReportId = reports.get(0).getId.toString

    reportClient.getReport(projectOneKey, validReportId)
    reportClient.deleteReportWithFailure(projectOneKey, validReportId, 403)
    reportClient.createReportWithFailure(projectOneKey, "-1", 1, "This is a valid report name", 1, Lists.newArrayList(), 403)
    reportClient.editReportWithFailure(projectOneKey, validReportId, 1, "This is a valid report name", 1, Lists.newArrayList(), 403)
  }

  // Sets the admin's time zone and creates one request through the portal form. The test then
  // checks that the "Created vs Resolved" report counts it in its most recent data point.
  test("View report with user has different time zone") {
    // Admin set time zone
    rest.as(ADMIN_FOR_PROJECT_ONE)
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())
    userResourceClient.as(ADMIN_FOR_PROJECT_ONE, Option.some(ADMIN_FOR_PROJECT_ONE))
    userProfile = new ProfileUpdateRequest(ADMIN_FOR_PROJECT_ONE, "admin@localhost.com", "Asia/Dubai", imageDataURI)
    userResourceClient.updateUserProfile(userProfile)

    // Create issue
    form.as(ADMIN_FOR_PROJECT_ONE)
    makeServiceDeskRequestWithXsrfToken(
      projectOnePortalId,
      projectOneGetItHelpRequestTypeId,
      Map("description" -> "description", "summary" -> "Time Zone", "reporter" -> ADMIN_FOR_PROJECT_ONE))

    // View Report
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())
    val reports = backdoor.reportClient.getServiceDeskAllReport(projectOneResponse.getServiceDeskId.toInt)
    val createVsResolveReport = reports.asScala find (_.getName.equals("Created vs Resolved"))
    createVsResolveReport shouldBe defined
    val report = reportClient.getReportWithMetrics(projectOneKey, createVsResolveReport.get.getId.toString)
    val latestData = report.getMetrics.get(0).getData.asScala.last
    // Reads the last value of the last data row, which is the most recent point of the first
    // metric.
    assert(latestData.asScala.last == 2, "The last metric data should reflect the issue that have been created")
  }

  // Records ratings 2, 3 and 5 at six days ago, one day ago and one minute before now. The 60000
  // ms offset keeps the newest rating slightly in the past rather than exactly at the current
  // time.
  test("Average rating series report") {
    rest.asAdmin
    createONEIssueWithRating("Test issue", 2, createTimeBeforeNowByDay(6))
    createONEIssueWithRating("Test issue", 3, createTimeBeforeNowByDay(1))
    createONEIssueWithRating("Test issue", 5, createTimeBeforeNowByDay(0) - 60000)
    reportClient.as(ADMIN_FOR_PROJECT_ONE, Option.none())

    val report = reportClient.createReport(projectOneKey, "-1", projectOneResponse.getServiceDeskId, "This is a valid report name", 1, SeriesRequest.AVERAGE_LIST)
    val reportData = reportClient.getReportWithMetrics(projectOneKey, report.getId.toString).getMetrics.get(0)
    // The mean of 2, 3 and 5 is 3.333…, which the "%.1f" format rounds to "3.3".
    val average = "%.1f".format(reportData.getStatistic.toScala)
    average should be ("3.3")

    // Takes the entry at index 1 of each data row, which must hold the three recorded ratings.
    val seriesData = reportData.getData.asScala.map(ld => ld.get(1).toScala)
    seriesData should contain allOf(2, 3, 5)
  }
}
