/*
 * Exercises the service desk feedback report page through a browser: each test seeds issues and
 * their feedback through backdoor calls, then logs in as admin on the report page for project
 * ONE_KEY and checks what the page shows. The feedback feature flag is turned on before each test
 * and its state reset after it. Helpers stamp feedback with times counted back in whole days from
 * now, which lets the date filter test split issues by age.
 */
package it.com.tormevex.servicedesk.webdriver.feedback

import java.util.Calendar

import com.atlassian.servicedesk.feedback.FeedbackReportPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestFeedbackReportPage
    extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ABPLicenseEnabledData with ServiceDeskDataRestore {

  before {
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.SERVICE_REQUEST_FEEDBACK)
  }

  test("Feedback report overall score should display correctly") {
    createIssueWithRating(ONE_KEY, "First issue", 3)
    createIssueWithRating(ONE_KEY, "Second issue", 3)
    createIssueWithRating(ONE_KEY, "Third issue", 4)
    rest.asAdmin()
    val reportPage = product.quickLoginAsAdmin(classOf[FeedbackReportPage], ONE_KEY)
    // Ratings 3, 3 and 4 average 10/3 ≈ 3.33, which the page shows as "3.3"; the count is the
    // three rated issues.
    reportPage.getAverageRating should be("3.3")
    reportPage.getCountRating should be("3")
  }

  test("Feedback report table should paging correctly") {
    1 to 25 foreach { index => createIssueWithRating(ONE_KEY, "Issue" + index, 3) }
    rest.asAdmin()
    val reportPage = product.quickLoginAsAdmin(classOf[FeedbackReportPage], ONE_KEY)
    val firstKeyList = reportPage.getCurrentFeedbackKeyList
    // Twenty-five rated issues split into a first page of 20 and a second page holding the
    // remaining 5.
    firstKeyList.size() should be(20)
    reportPage.goToNextPage()
    val secondKeyList = reportPage.getCurrentFeedbackKeyList
    secondKeyList.size() should be(5)
    firstKeyList.get(0) should not be (secondKeyList.get(0))
  }

  test("Change the date filter will make the hold page reloaded") {
    //create 2 issues in last 48 hours and 2 issues more than 48 hours
    1 to 2 foreach { index =>
      // Each pass adds one issue dated one day back and one dated four days back, giving four in
      // all, two of them inside the last 48 hours.
      createIssueWithDifferentDate(ONE_KEY, "Issue" + index, 3, createTimeBeforeNowByDay(1))
      createIssueWithDifferentDate(ONE_KEY, "Issue" + index, 3, createTimeBeforeNowByDay(4))
    }
    rest.asAdmin()
    val reportPage = product.quickLoginAsAdmin(classOf[FeedbackReportPage], ONE_KEY)
    val firstKeyList = reportPage.getCurrentFeedbackKeyList
    firstKeyList.size() should be(4)
    reportPage.chooseAnOptionInDateFilter("Past 48 hours")
    val secondKeyList = reportPage.getCurrentFeedbackKeyList
    secondKeyList.size() should be(2)
  }

  private def createIssueWithRating(projectKey: String, summary: String, rating: Int): Unit = {
    val testIssue = backdoor.issues().createIssue(projectKey, summary)
    // Feedback is stamped one day back, so these issues also fall inside a past-48-hours window.
    backdoor.requestFeedbackBackdoorClient.setFeedbackWithTime(testIssue.key, rating, "", createTimeBeforeNowByDay(1))
  }

  /**
   * Moves the current local time back minusDay calendar days and returns it as epoch milliseconds;
   * passing 4 gives a moment four days earlier, outside a 48-hour window.
   */
  private def createTimeBeforeNowByDay(minusDay: Int) = {
    val cal = Calendar.getInstance()
    cal.add(Calendar.DAY_OF_MONTH, 0 - minusDay)
    cal.getTime.getTime
  }

  import scala.util.Random

  private def createIssueWithDifferentDate(projectKey: String, summary: String, rating: Int, date: Long): Unit = {
    val testIssue = backdoor.issues().createIssue(projectKey, summary)
    // Picks at random whether the feedback carries a comment, and the rating is random from 0 to
    // 4; the date filter test checks only row counts, so neither choice changes its result.
    val numb = Random.nextInt()
    if (numb % 2 == 0) backdoor.requestFeedbackBackdoorClient.setFeedbackWithTime(testIssue.key, Random.nextInt(5), "Some Comment Here !!!!!!", date)
    else backdoor.requestFeedbackBackdoorClient.setFeedbackWithTime(testIssue.key, Random.nextInt(5), "", date)
  }
}
