/*
 * Checks that the feedback settings page for project one stays in step with the stored feedback
 * settings, with the project-one admin set on the rest client and the page opened via admin login.
 * The page is first compared with the fetched settings, then toggled twice and finally given a new
 * question. After each change, fresh settings are fetched and compared with what the page shows.
 */
package it.com.tormevex.servicedesk.webdriver.feedback

import com.atlassian.servicedesk.feedback.FeedbackSettingsPage
import com.atlassian.servicedesk.webtest.client.feedback.ServiceRequestFeedbackClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class FeedbackSettingsPageTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with
    ServiceRequestFeedbackClient with BasicTestSetup {

  val DEFAULT_FEEDBACK_QUESTION = "How was our service for this request?"

  test("Check feedback setting page") {
    //as an admin we can update the feedback setting
    val validQuestion = "How do you think about our service?"

    rest.as(ADMIN_FOR_PROJECT_ONE)

    val settingsPage = product.quickLoginAsAdmin(classOf[FeedbackSettingsPage], projectOneKey)

    // Declared as var because it is fetched again after each page action, so every check compares
    // the UI against current stored values.
    var feedbackSettings = getFeedbackSettings(projectOneKey)

    assert(settingsPage.isEnabled() == feedbackSettings.isEnabled(),
      s"Feedback settings status is ${feedbackSettings.isEnabled()} but settings page display ${settingsPage.isEnabled()}")
    assert(feedbackSettings.question() == settingsPage.getFeedbackQuestion(),
      s"Feedback settings question is ${feedbackSettings.question()} but settings page display ${settingsPage.getFeedbackQuestion()}")

    // Captured so the checks hold for either starting value. If it starts true, it should read
    // false after the first toggle and true after the second.
    val originalState = feedbackSettings.isEnabled()
    //toggle the feedback enable disable.
    settingsPage.toggleEnableDisable()

    feedbackSettings = getFeedbackSettings(projectOneKey)
    assert(feedbackSettings.isEnabled() != originalState,
      s"Feedback settings toggle from $originalState to ${!originalState} is not working")
    assert(settingsPage.isEnabled() != originalState,
      s"Feedback settings toggle from $originalState to ${!originalState} is working but UI is display differently")

    //toggle back again
    settingsPage.toggleEnableDisable()

    // The second toggle puts the enabled flag back to its starting value.
    feedbackSettings = getFeedbackSettings(projectOneKey)
    assert(feedbackSettings.isEnabled() == originalState,
      s"Feedback settings toggle from ${!originalState} to $originalState is not working")
    assert(settingsPage.isEnabled() == originalState,
      s"Feedback settings toggle from ${!originalState} to $originalState is working but UI is display differently")

    //update the feedback question via UI form
    settingsPage.setFeedbackQuestion(validQuestion)

    // The question is not set back afterwards, so project one keeps validQuestion once the test
    // ends.
    feedbackSettings = getFeedbackSettings(projectOneKey)

    feedbackSettings.question should be (validQuestion)
    settingsPage.getFeedbackQuestion should be (validQuestion)
  }

}
