/*
 * Checks in the browser that an agent's external comment on a service desk issue opens prefilled
 * with a greeting to the reporter and the agent's signature only when the project's pre-populate
 * comment setting is on. Each test creates an issue through the backdoor, sets that setting over
 * REST as the project admin, logs in to the issue and checks the comment textarea before
 * submitting. The before and after blocks switch two feature flags on and back, so each test
 * starts from the same flag state.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.fugue.Option
import com.atlassian.jira.pageobjects.util.Tracer
import com.atlassian.jira.rest.api.issue.{IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.servicedesk.issue.CollapsedComments
import com.atlassian.servicedesk.portal.BlankPage
import com.atlassian.servicedesk.webtest.json.models.agentcomment.AgentCommentRequest
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.{CONVERSATIONAL_NOTIFICATIONS, PRE_POPULATED_COMMENT}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PrepopulatedCommentTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with BasicTestSetup {

  before {
    backdoor.sdFeatureControl.forceEnableSDFeature(CONVERSATIONAL_NOTIFICATIONS)
    backdoor.sdFeatureControl.forceEnableSDFeature(PRE_POPULATED_COMMENT)
    // Binding a blank page gives the browser a known page before each test logs in.
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(CONVERSATIONAL_NOTIFICATIONS)
    backdoor.sdFeatureControl.resetSDFeatureFlagState(PRE_POPULATED_COMMENT)
    // Logging out keeps one test's session from carrying into the next test's login.
    product.logout()
  }

  test("External comment will be prepopulated when conversational notification feature flag is on with " +
    "comment buttons") { testMethod(true) }
  test("External comment will not be prepopulated when pre-populate setting is off with comment buttons") {
    testMethod(false)
  }

  def testMethod(prepopulated: Boolean): Unit = {
    val issueKey = createAnIssueWithReporter(ADMIN)
    // The checkpoint is taken before the setting changes and the page loads, so the later wait
    // matches only a populated event raised after this point.
    val checkPoint: Tracer = traceContext.checkpoint

    rest.as(ADMIN_FOR_PROJECT_ONE)
    agentCommentResourceClient.as(ADMIN_FOR_PROJECT_ONE, Option.some(ADMIN_FOR_PROJECT_ONE))
    // The setting is saved before login, so the issue page reads it when it first renders.
    agentCommentResourceClient.updatePrePopulateCommentSetting(new AgentCommentRequest(prepopulated))

    loginToIssueAs (ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE)(issueKey)
    // Scrolling to the bottom brings the collapsed comment buttons into view before they are
    // bound.
    javascriptExecutor.executeScript("window.scrollTo(0, document.body.scrollHeight || document.documentElement.scrollHeight)")
    javascriptExecutor.executeScript("window.scrollBy(0, 3000)")

    val collapsedComment = product.getPageBinder.bind(classOf[CollapsedComments])

    if (prepopulated) {
      val expandExternalComment = collapsedComment.focusCommentButtons()
      // Wait until the front-end reports that the comment has been populated
      traceContext.waitFor(checkPoint, "sd.comment.populated")
      // Greeting line, three empty lines, then a dash and the agent's name.
      val expectedContent = s"Hi ${ADMIN},\n\n\n\n– ${ADMIN_FOR_PROJECT_ONE}"
      expandExternalComment.getEnabledCommentTextarea.getValue.shouldEventually(be(expectedContent))
      expandExternalComment.submit(expandExternalComment.getExternalSubmitButton)
    } else {
      val expandExternalComment = collapsedComment.focusCommentButtons()
      expandExternalComment.getEnabledCommentTextarea.getValue.shouldEventually(be(""))
      // The field starts empty in this case, so text is typed before submitting through the
      // external button.
      expandExternalComment.typeCommentAndSubmit("not empty", expandExternalComment.getExternalSubmitButton)
    }
  }

  private def createAnIssueWithReporter(reporter: String): String = {
    val fields = new IssueFields
    fields.project(ResourceRef.withKey(projectOneKey))
    // The first issue type returned for project one is used.
    fields.issueType(ResourceRef.withId(projectOneResponse.getIssueTypeResponses.get(0).getId))
    fields.summary("Printer broken")
    fields.description("My printer is broken")
    fields.reporter(ResourceRef.withId(reporter).name(reporter))

    backdoor.issueClient.create(new IssueUpdateRequest().fields(fields)).key
  }
}
