/*
 * Browser tests of the customer feedback confirmation page, opened directly from a token. Each
 * test creates an issue in project one and asks the backdoor client for a feedback token for that
 * issue key. It then opens the page with the portal id, issue key, token and an optional rating,
 * checks the stars shown, and submits. The first test passes a rating and submits in one step; the
 * second passes none and checks when submission becomes possible.
 */
package it.com.tormevex.servicedesk.webdriver.feedback

import com.atlassian.servicedesk.feedback.FeedbackConfirmPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class FeedbackConfirmPageTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskTestUtil with BasicTestSetup {

  test("Unauthenticated user go to feedback page, give rating and comment then submit successfully ") {
    // Five stars in total, so a rating of 3 should show 3 filled stars and 5 - 3 = 2 empty ones.
    val maxRating: Integer = 5
    val rating: Integer = 3

    val itHelpIssueTypeId = projectOneResponse.issueType(IT_HELP_ISSUE_TYPE_NAME).getId
    val issueKey = createSimpleServiceDeskIssue(projectOneKey, itHelpIssueTypeId, CUSTOMER_FOR_PROJECT_ONE, "summary", "description")

    val validToken = backdoor.requestFeedbackBackdoorClient.createToken(issueKey)
    // The rating goes in as a fugue Option, so the page opens with that rating already selected.
    val confirmPage: FeedbackConfirmPage = product.goTo(classOf[FeedbackConfirmPage], projectOnePortalId.toString, issueKey, validToken, com.atlassian.fugue.Option.some(rating))

    (confirmPage.getStarList.size) should be (rating)
    (confirmPage.getUnStarList.size) should be (maxRating - rating)

    val submittedPage = confirmPage.typeCommentAndSubmit()
    submittedPage.getRedirectionMessage shouldBe "Need something else? Visit the Help Center"
  }

  test("Unauthenticated user go to feedback page, following a link with no rating query parameter, and can submit their feedback") {
    val maxRating: Integer = 5

    val itHelpIssueTypeId = projectOneResponse.issueType(IT_HELP_ISSUE_TYPE_NAME).getId
    val issueKey = createSimpleServiceDeskIssue(projectOneKey, itHelpIssueTypeId, CUSTOMER_FOR_PROJECT_ONE, "summary", "description")

    val validToken = backdoor.requestFeedbackBackdoorClient.createToken(issueKey)
    // With an empty Option, no star is preselected, so all five stars should be empty.
    val confirmPage: FeedbackConfirmPage = product.goTo(classOf[FeedbackConfirmPage], projectOnePortalId.toString, issueKey, validToken, com.atlassian.fugue.Option.none())

    (confirmPage.getStarList.size) should be (0)
    (confirmPage.getUnStarList.size) should be (maxRating)
    confirmPage.canSubmitComment should be (false)

    val comment = "New comment"
    confirmPage.typeComment(comment)
    // A comment alone does not enable submission; a star rating must be chosen too.
    confirmPage.canSubmitComment should be (false)

    // The test expects selectStarRating to return true for a rating of 4.
    confirmPage.selectStarRating(4) should be (true)
    confirmPage.canSubmitComment should be (true)

    val submittedPage = confirmPage.submitComment()
    submittedPage.getRedirectionMessage should be ("Need something else? Visit the Help Center")
  }

}
