/*
 * Integration tests that read the feedback settings of projects already present in the restored
 * test data over REST, checking whether feedback is on and which question it shows.
 */
package it.com.tormevex.servicedesk.rest.feedback

import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class FeedbackSettingsResourceOnExisingProjectTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceRequestFeedbackClient
  with ABPLicenseEnabledData
  with ServiceDeskDataRestore
  with ServiceDeskTestMatcher {

  /**
   * Expected text when a project has no question of its own; the third test compares against it.
   */
  val DEFAULT_FEEDBACK_QUESTION = "How was our service for this request?"

  val VALID_QUESTION = "<b>How do you think?</b>"

  test("Existing project, feedback setting turn off by default") {
    rest.asAdmin()

    val feedbackSettings = getFeedbackSettings(KUDOS_KEY)
    feedbackSettings.isEnabled should be(false)
  }

  test("Change normal project to Service Desk should turn on feedback seeting by default") {
    projectCreationClient.asAdmin()
    // Service Desk is enabled on HELPDESK_KEY before reading, because the test expects that
    // conversion to turn feedback on, unlike KUDOS_KEY in the first test.
    projectCreationClient.enableServiceDesk(HELPDESK_KEY)

    val feedbackSettings = getFeedbackSettings(HELPDESK_KEY)
    feedbackSettings.isEnabled should be(true)
  }

  test("Existing project get default question") {
    // Reads through the session set by rest.asPatricia rather than as admin.
    rest.asPatricia()

    val feedbackSettings = getFeedbackSettings(KUDOS_KEY)
    feedbackSettings.question should be(DEFAULT_FEEDBACK_QUESTION)
  }
}
