/*
 * Browser tests that check how request keys mentioned in agent comments are rendered as links on
 * the customer portal's request page. Each test turns EXTERNAL_USER into a plain Kudos customer
 * and creates requests over REST as different users. It then posts three ADMIN comments that
 * mention a made-up key and real keys, opens the request page in the browser and compares the href
 * of every link in the activity stream with the expected URLs. The customer must get portal
 * request URLs, while the agent must get /browse issue URLs.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.testkit.client.restclient.{Comment => RESTClientComment}
import com.atlassian.servicedesk.portal.RequestDetailsPage
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.webdriver.pageobjects.WebDriverTester
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.openqa.selenium.By

import scala.collection.JavaConverters._

class TestPublicCommentContainsIssueUrls extends ServiceDeskFunSuite
    with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with RestSupport
    with ServiceDeskWebClient
    with ABPLicenseEnabledData
    with ServiceDeskTestUtil {
  /**
   * Both fields are null until each test assigns them from product at its start.
   */
  var baseUrl: String = _
  var tester: WebDriverTester = _

  /**
   * Opens the Kudos project to anyone, removes the admin and agent groups and adds the customer
   * role, so EXTERNAL_USER is only a customer. It must run before any request is created as
   * EXTERNAL_USER.
   */
  private def createExternalCustomer() = {
    backdoor.abpBackdoorClient().enableOpenAccess(KUDOS_PROJECT_ID)
    backdoor.usersAndGroups().removeUserFromGroup(EXTERNAL_USER, "jira-administrators")
    backdoor.usersAndGroups().removeUserFromGroup(EXTERNAL_USER, "service-desk-agents")
    backdoor.projectRole().addActors("KUDOS", ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME, null, EXTERNAL_USER)
    form.as(EXTERNAL_USER, EXTERNAL_USER)
    logIn(KUDOS_PORTAL_ID, EXTERNAL_USER, EXTERNAL_USER)
  }

  private def letAgentCreateSomeONERequest(): String = {
    createRequest(ADMIN, ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID,
      Map("reporter" -> ADMIN,
        "summary" -> "summary",
        "description" -> "description"))
  }

  private def letAgentCreateSomeKudosRequest(): String = {
    createKudosRequestAs(ADMIN)
  }

  private def letExternalCustomerCreateSomeKudosRequest(): String = {
    createKudosRequestAs(EXTERNAL_USER)
  }

  /**
   * form.as switches the REST identity before the call, and the XSRF request reuses the backdoor
   * resource's cookies. The user is both reporter and nominee, and the key is parsed from the
   * returned issue JSON.
   */
  private def createKudosRequestAs(user: String): String = {
    form.as(user, user)
    val response = makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, Map(
      "reporter" -> user,
      "customfield_" + NOMINEE_FIELD_ID -> user,
      "customfield_" + GIFTS_FIELD_ID -> "10000",
      "summary" -> "summary",
      "description" -> "description"
    ), Some(backdoor.portalDetailsClient().baseBackDoorResource.head.getCookies.asScala.toList))

    getIssueKeyFromIssueJson(response)
  }

  /**
   * Comments are always posted by ADMIN, so every comment is an agent comment whatever the test's
   * viewer.
   */
  private def letAgentComment(requestKey: String, content: String) = {
    val comment = new RESTClientComment()
    comment.body = content
    commentClient.loginAs(ADMIN, ADMIN).post(requestKey, comment)
  }

  abpTest("External Customer sees issue-urls converted to request-urls on customer portal") {
    tester = product.getTester
    baseUrl = product.getProductInstance.getBaseUrl

    createExternalCustomer()

    val commentedKudosRequestKey = letExternalCustomerCreateSomeKudosRequest()
    val mentionedKudosRequestKey = letExternalCustomerCreateSomeKudosRequest()
    // Reported by ADMIN, and the test expects the customer to get no link for it.
    val mentionedButNotViewableKudosRequestKey = letAgentCreateSomeKudosRequest()
    val mentionedONERequestKey = letAgentCreateSomeONERequest()
    // No request is created for this key, so the first comment must render no link at all.
    val notExistRequestKey = "BLAH-1111"

    val commentWithoutUrl = String.format("blah blah blah %s blah blah blah", notExistRequestKey)
    val commentWithOneUrl = String.format("blah blah blah %s blah blah blah", mentionedKudosRequestKey)
    val commentWithThreeUrls = String.format("blah blah blah %s blah %s blah %s blah", mentionedKudosRequestKey, mentionedButNotViewableKudosRequestKey, mentionedONERequestKey)

    letAgentComment(commentedKudosRequestKey, commentWithoutUrl)
    letAgentComment(commentedKudosRequestKey, commentWithOneUrl)
    letAgentComment(commentedKudosRequestKey, commentWithThreeUrls)

    // Only one distinct URL is expected, because only the customer-created Kudos request may
    // become a portal link.
    val expectedRequestUrls = List(s"$baseUrl/servicedesk/customer/portal/$KUDOS_PORTAL_ID/$mentionedKudosRequestKey")

    login(EXTERNAL_USER, EXTERNAL_USER, classOf[RequestDetailsPage], KUDOS_PORTAL_ID.toString, commentedKudosRequestKey)
    val requestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], KUDOS_PORTAL_ID.toString, commentedKudosRequestKey)
    // Collects the href of every anchor inside a comment paragraph across all activity items, in
    // page order.
    val renderedUrls = requestDetailsPage.activityStream.findAll(By.cssSelector("div.activity-item div.content p a")).asScala.map(_.getAttribute("href"))

    // The mentioned Kudos key appears in the second and the third comment and gives one link each,
    // so there are 2 links. The agent's Kudos request, the ONE request and BLAH-1111 give none.
    renderedUrls.length should be(2)
    (renderedUrls.forall { url => expectedRequestUrls.exists { expectedRequestUrl => expectedRequestUrl.equals(url) } }) should be(true)
  }

  abpTest("Agent sees issue-urls unchanged on customer portal") {
    tester = product.getTester
    baseUrl = product.getProductInstance.getBaseUrl

    createExternalCustomer()

    val commentedKudosRequestKey = letAgentCreateSomeKudosRequest()
    val mentionedKudosRequestKey = letExternalCustomerCreateSomeKudosRequest()
    val mentionedONERequestKey = letAgentCreateSomeONERequest()
    val notExistRequestKey = "BLAH-1111"

    val commentWithoutUrl = String.format("blah blah blah %s blah blah blah", notExistRequestKey)
    val commentWithOneUrl = String.format("blah blah blah %s blah blah blah", mentionedKudosRequestKey)
    val commentWithTwoUrls = String.format("blah blah blah %s blah %s blah blah", mentionedKudosRequestKey, mentionedONERequestKey)

    letAgentComment(commentedKudosRequestKey, commentWithoutUrl)
    letAgentComment(commentedKudosRequestKey, commentWithOneUrl)
    letAgentComment(commentedKudosRequestKey, commentWithTwoUrls)

    // The agent's links keep the /browse form, for a Kudos request and for a request from another
    // portal alike.
    val expectedRequestUrls = List(s"$baseUrl/browse/$mentionedKudosRequestKey", s"$baseUrl/browse/$mentionedONERequestKey")

    login(ADMIN, ADMIN, classOf[RequestDetailsPage], KUDOS_PORTAL_ID.toString, commentedKudosRequestKey)
    val requestDetailsPage = product.getPageBinder.bind(classOf[RequestDetailsPage], KUDOS_PORTAL_ID.toString, commentedKudosRequestKey)
    val renderedUrls = requestDetailsPage.activityStream.findAll(By.cssSelector("div.activity-item div.content p a")).asScala.map(_.getAttribute("href"))

    // There are 3 links: the Kudos key in the second and third comments, plus the ONE key in the
    // third. BLAH-1111 still gives no link, and each href must match one of the two expected URLs.
    renderedUrls.length should be(3)
    (renderedUrls.forall { url => expectedRequestUrls.exists { expectedRequestUrl => expectedRequestUrl.equals(url) } }) should be(true)
  }
}
