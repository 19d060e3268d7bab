/*
 * Browser test for the feedback panel on a service desk request. It creates a request and stores a
 * rating and comment for it, then opens the request as an agent and checks the panel's content.
 * Project keys, issue types and users come from the mixed-in traits.
 */
package it.com.tormevex.servicedesk.webdriver.feedback

import com.atlassian.servicedesk.agent.ViewIssue
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}

@RunWith(classOf[JUnitRunner])
class RequestFeedbackWebPanelTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskTestUtil with BasicTestSetup {

  test("Request feedback web panel display correct information") {
    // Only the presence of star elements is checked, so the value 2 is never compared against the
    // number of stars shown.
    val rate = 2
    val comment = "Revolutions always come around again. That's why they're called revolutions."
    val itHelpIssueTypeId = projectOneResponse.issueType(IT_HELP_ISSUE_TYPE_NAME).getId
    val issueKey = createSimpleServiceDeskIssue(projectOneKey, itHelpIssueTypeId, CUSTOMER_FOR_PROJECT_ONE, "summary", "description")
    // Feedback is stored before the agent opens the page, so the panel already has data when it
    // loads.
    backdoor.requestFeedbackBackdoorClient.setFeedback(issueKey, rate, comment)

    val issuePage: ViewIssue = loginToIssueAs(AGENT_FOR_PROJECT_ONE -> AGENT_FOR_PROJECT_ONE)(issueKey)
    // Both checks below search within this section, not the whole page.
    val feedbackElement = issuePage.getFeedbackSection()
    //Verify the stars are shown
    feedbackElement.find(By.className("feedback-star")).isPresent should be(true)
    //Verify the comment
    feedbackElement.getText should include(comment)
  }
}
