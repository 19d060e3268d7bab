/*
 * Browser test checking that an agent can add a public and an internal comment to a customer
 * request. It also checks that the agent's issue view flags only the second comment as internal,
 * and that the customer portal shows only the public one. prepareTestContext adds a second project
 * with its own agent and stores its random key in projectTwoKey. beforeEach then reads that key,
 * so the context must be prepared before each test.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse
import com.atlassian.servicedesk.issue.{CollapsedComments, CommentAsserter, ExpandedComment}
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal.{BlankPage, RequestDetailsPage}
import com.atlassian.servicedesk.test.data.builder.impl.TestDataContextImpl
import com.atlassian.servicedesk.test.data.model.UserRole
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class InternalCommentsTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskWebClient with BasicTestSetup {

  /**
   * Holds user-mention markup; EXT_COM_RENDERED is the text the pages are expected to show, with
   * the mention reduced to the plain name.
   */
  private val EXT_COM = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from [~admin]"
  private val EXT_COM_RENDERED = "This is a response to the customer abcdefghijklmnopqrstuvwxyz from admin"
  private val INT_COM = "This is an internal comment 1234567890"
  private val PROJECT_TWO_AGENT = "p2agent";
  private var projectTwoResponse: ProjectResponse = _
  private var projectTwoKey : String = _

  override def beforeEach() {
    super.beforeEach()
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
    // Re-queried every test with the key chosen in prepareTestContext; a null key here means the
    // context was not prepared first.
    projectTwoResponse = responseQuery.project(projectTwoKey)
  }

  override def afterEach() {
    super.afterEach()
  }

  override def prepareTestContext: TestDataContextImpl = {
    val testContext = super.prepareTestContext

    // A fresh random key per context keeps project two distinct from other projects.
    projectTwoKey = randomKey()

    // The one name string serves as username, password, full name and mail name.
    val projectTwoAgent = testContext
      .createUser(PROJECT_TWO_AGENT)
      .password(PROJECT_TWO_AGENT)
      .fullName(PROJECT_TWO_AGENT)
      .email(mailFromName(PROJECT_TWO_AGENT))

    testContext.createProject(projectTwoKey)
      .name("Project Two")
      .withUser(projectTwoAgent)
      .role(UserRole.AGENT)
      .endUser()

    testContext
  }

  /**
   * Order matters: the first comment must match the rendered public text exactly and not be
   * internal, while the second need only contain INT_COM and must be internal.
   */
  def assertCommentsAreVisible(asserter: CommentAsserter) {
    asserter.getFirstComment() should be (EXT_COM_RENDERED)
    asserter.isFirstCommentInternal() should be (false)
    asserter.secondCommentContains(INT_COM) should be (true)
    asserter.isSecondCommentInternal() should be (true)
  }

  def assertInternalCommentNotVisibleInCustomerView(issueKey: String): Unit = {
    // Portal request URL is base, portal path for project one's portal id, then the issue key.
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl() + "/" + serviceDeskPortalUrl(projectOneResponse.getPortalId()) + "/" + issueKey)
    val requestDetailsPage2: RequestDetailsPage = product.getPageBinder().bind(classOf[RequestDetailsPage], projectOneResponse.getPortalId().toString, issueKey)

    // Customer view must show the public comment but not the internal one.
    requestDetailsPage2.activityHasText(EXT_COM_RENDERED) should be (true)
    (!requestDetailsPage2.activityHasText(INT_COM)) should be (true)
  }

  test("Internal comment happy path with comment buttons") {
    rest.as(ADMIN)
    val issueKey = createRequest(ADMIN, projectOneResponse.getPortalId.toInt, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, Map("summary" -> "sample", "description" -> "help", "reporter" -> ADMIN))

    login(AGENT_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE, classOf[AboutPage])
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl() + "/browse/" + issueKey)
    val collapsedComment: CollapsedComments = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    // The first comment is sent with the external submit button, so it is public.
    val expandedComment: ExpandedComment = collapsedComment.focusCommentButtons()
    expandedComment.typeComment(EXT_COM)
    val collapsedComment2: CollapsedComments = expandedComment.submit(expandedComment.getExternalSubmitButton)
    val expandedComment2: ExpandedComment = collapsedComment2.focusCommentButtons()
    expandedComment2.typeCommentAndSubmitAssertion(INT_COM)

    // Reloading the issue makes the asserter read the saved comments rather than the editor state.
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl() + "/browse/" + issueKey)
    val asserter1: CommentAsserter = product.getPageBinder.bind(classOf[CommentAsserter])
    assertCommentsAreVisible(asserter1)
    assertInternalCommentNotVisibleInCustomerView(issueKey)
  }
}
