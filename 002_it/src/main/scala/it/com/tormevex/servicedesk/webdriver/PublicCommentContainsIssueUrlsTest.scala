/*
 * Browser test checking that issue keys in a public comment become links that depend on who views
 * the request. Three requests are created, two reported by the customer and one by the agent. The
 * agent then comments on the first request, naming the other two. The customer and then the admin
 * each open the first request's portal page, and the anchors in its activity stream are compared
 * with the expected URLs.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.testkit.client.restclient.{Comment, Response}
import com.atlassian.servicedesk.portal.RequestDetailsPage
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class PublicCommentContainsIssueUrlsTest extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with ServiceDeskWebClient
  with BasicTestSetup {

  /**
   * Returns the href of every anchor inside comment paragraphs of the activity stream, in page
   * order, or an empty list when there are none.
   */
  def getAllLinksInRequestComment(agentRequestDetailsPage: RequestDetailsPage): List[String] = agentRequestDetailsPage.activityStream
    .findAll(By.cssSelector("div.activity-item div.content p a"))
    .asScala
    .map(e => e.getAttribute("href"))
    .toList

  /**
   * The agent creates the request with the reporter set to the given user, so the customer can own
   * a request without creating it.
   */
  private def createGetItHelpRequestAs(user: String): String = createRequest(AGENT_FOR_PROJECT_ONE,
    projectOnePortalId, projectOneGetItHelpRequestTypeId, Map("reporter" -> user, "summary" -> "summary", "description" -> "description"))

  /**
   * Logs in with the username as the password too.
   */
  private def addCommentAs(commenter: String, requestKey: String, content: String): Response[Comment] = {
    val comment = new Comment
    comment.body = content
    commentClient.loginAs(commenter, commenter).post(requestKey, comment)
  }

  test("When issue is mentioned in comment, Customer user will see the link to portal request page, Agent will see the link to jira issue page") {

    val baseUrl = product.getProductInstance.getBaseUrl

    val customerFirstRequestIssueKey: String = createGetItHelpRequestAs(CUSTOMER_FOR_PROJECT_ONE)
    val customerSecondRequestIssueKey: String = createGetItHelpRequestAs(CUSTOMER_FOR_PROJECT_ONE)
    val agentRequestIssueKey: String = createGetItHelpRequestAs(AGENT_FOR_PROJECT_ONE)

    // The first key is a request the customer reported and the second is the agent's, so the
    // customer should see only the first as a link.
    val commentText = s"Customer can see this as a link $customerSecondRequestIssueKey, but this one only agent can see as link $agentRequestIssueKey"

    val urlInCommentCustomerWillSee: List[String] = List(
      s"$baseUrl/servicedesk/customer/portal/$projectOnePortalId/$customerSecondRequestIssueKey"
    )

    addCommentAs(AGENT_FOR_PROJECT_ONE, customerFirstRequestIssueKey, commentText)

    login(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE,
      classOf[RequestDetailsPage], projectOnePortalId.toString, customerFirstRequestIssueKey)

    val customerRequestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], projectOnePortalId.toString, customerFirstRequestIssueKey)

    val customerRenderedUrlInComment = getAllLinksInRequestComment(customerRequestDetailsPage)

    // Exact list equality, so an extra link to the agent's request fails the check.
    customerRenderedUrlInComment should be(urlInCommentCustomerWillSee)

    login(ADMIN, ADMIN, classOf[RequestDetailsPage], projectOnePortalId.toString, customerFirstRequestIssueKey)

    val agentRequestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], projectOnePortalId.toString, customerFirstRequestIssueKey)

    val agentRenderedUrlsInComment = getAllLinksInRequestComment(agentRequestDetailsPage)

    val urlsInCommentsAgentWillSee: List[String] = List(
      s"$baseUrl/browse/$customerSecondRequestIssueKey",
      s"$baseUrl/browse/$agentRequestIssueKey"
    )

    // Sorting both lists makes the check ignore the order of the anchors.
    agentRenderedUrlsInComment.sorted should be(urlsInCommentsAgentWillSee.sorted)

  }

  before {
    // Runs before each test, so the customer is outside JIRA_USERS_GROUP_NAME when viewing the
    // page.
    backdoor.usersAndGroups().removeUserFromGroup(CUSTOMER_FOR_PROJECT_ONE, JIRA_USERS_GROUP_NAME)

  }
}
