/*
 * Browser tests for the customer portal's "My requests" list, run as the user ronald. Requests are
 * created by posting forms, their keys are read from the JSON replies, and then the page is bound
 * through the page binder to check search, status filters, pagination, direct URLs and status
 * lozenge classes. The before block clears the saved unassigned-issue option and enables the
 * SHARED_PORTALS_REDO flag; the after block resets the flag and restores the option only if a test
 * saved its old value. In the first test, testSearchAndStatus must run before testPagination,
 * because the request counts checked later include the two requests created first.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.testkit.client.restclient.Issue.Expand

import com.atlassian.servicedesk.portal.features.PortalHeader
import com.atlassian.servicedesk.portal.{MyRequestsPage, RequestItemDetails}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.SHARED_PORTALS_REDO
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}

class TestAllMyRequests extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore
    with ServiceDeskWebDriverSupport with FailedTestScreenShot with RestSupport with ServiceDeskTestUtil
    with RequestGroupsTestData with ServiceDeskWebClient {

  /**
   * Page size the pagination checks expect: 32 requests split into pages of 20 and 12.
   */
  private val DefaultRequestsPerPage = 20

  /**
   * Holds the option's value from before a test changed it; None tells the after block to leave
   * the option untouched.
   */
  private var allowUnassigned: Option[Boolean] = None

  before {
    // Cleared before each test so a value saved by an earlier test is not restored a second time.
    allowUnassigned = None
    backdoor.sdFeatureControl.enableSDFeature(SHARED_PORTALS_REDO)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SHARED_PORTALS_REDO)
    // Runs only when a test stored Some value; the status-colour test never sets it, so the option
    // is not written after that test.
    allowUnassigned.foreach { allow =>
      backdoor.applicationProperties.setOption("jira.option.allowunassigned", allow)
    }
  }

  test("Test 'All My Requests' page with search") {
    // The current value is read before it is overwritten so that the after block can put it back.
    allowUnassigned = Some(backdoor.applicationProperties.getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties.setOption("jira.option.allowunassigned", true)

    val allMyRequestsPage = login("ronald", "ronald", classOf[MyRequestsPage])
    // The user starts with no requests of his own; every later count assumes this empty start.
    allMyRequestsPage.getOwnRequestDetails should be(Nil)

    validatePageTitle(allMyRequestsPage)

    testSearchAndStatus()

    testPagination()
  }

  test("Test status color in 'My Requests' match with 'Request Detail'"){
    val allMyRequestsPage = login("ronald", "ronald", classOf[MyRequestsPage])
    val sum1 = "Status color matching check"
    val desc1 = "description 1"

    val response = createHelpDeskBugQuickRequest(sum1, desc1)
    val issueKey = extractIssueKeyFromCreateResponse(response)
    val issue = backdoor.issueClient.get(issueKey, Expand.transitions)

    allMyRequestsPage.search("Status color")
    // A var because it is read again from a freshly bound page after the transition.
    var requestItemStatus = allMyRequestsPage.getRequestItemStatus(allMyRequestsPage.getOwnRequestDetails.apply(0))
    requestItemStatus should not be None
    requestItemStatus.get.classNames should contain("aui-lozenge-complete")

    // The transitions were loaded earlier through Expand.transitions; the first one offered is
    // applied, and the page should then show the success lozenge.
    executeTransition(issueKey, issue.transitions.get(0).id.toString)


    // The page is navigated to again because the page bound earlier still shows the status from
    // before the transition.
    val navigatedPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    navigatedPage.search("Status color")

    requestItemStatus = navigatedPage.getRequestItemStatus(navigatedPage.getOwnRequestDetails.apply(0))

    val requestDetailsPage = navigatedPage.goToRequestByName(sum1)

    requestItemStatus should not be None
    requestItemStatus.get.classNames should contain("aui-lozenge-success")
    // If the details page shows no status, the fallback text is no CSS class, so the assertion
    // fails instead of passing silently.
    requestItemStatus.get.classNames should contain(requestDetailsPage.getStatusClassName().getOrElse("No status found"))
  }

  private def testSearchAndStatus() {
    val sum1 = "Nerf gun wars on level 8!"
    val desc1 = "description 1"
    val nominee2 = "waldo"
    val sum2 = "For being a great guy"

    val issueKey1 = extractIssueKeyFromCreateResponse(createHelpDeskBugQuickRequest(sum1, desc1))
    val issueKey2 = extractIssueKeyFromCreateResponse(createKudosRequest(nominee2, sum2))

    //testing closed + default status
    var allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    // Two, from the help desk and kudos requests created just above.
    assertMyRequestCount(2)
    // Both new requests are open, so the closed filter must list nothing.
    allMyRequestsPage.selectStatus("Closed requests").getOwnRequestDetails should be(Nil)
    validatePageTitle(allMyRequestsPage)

    //testing open + default requests
    allMyRequestsPage = allMyRequestsPage.selectStatus("Open requests")
    allMyRequestsPage.getOwnRequestDetails.size should be(2)
    validatePageTitle(allMyRequestsPage)

    // Check that we see all the expected requests
    val expectedRequestDetails = Set(
      RequestItemDetails(sum2, KudosName),
      RequestItemDetails(sum1, HelpDeskName)
    )
    // Only membership is checked here, because the size was asserted above and the list order is
    // not fixed.
    allMyRequestsPage.getOwnRequestDetails.foreach { details =>
      expectedRequestDetails.contains(details) should be(true)
    }

    allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    // The search text stays set when the status changes next: "All requests" then lists only the
    // nerf request, so its words match even though they are not next to each other in the summary.
    allMyRequestsPage.selectStatus("Closed requests").search("nerf wars").getOwnRequestDetails should be(Nil)
    allMyRequestsPage.selectStatus("All requests").getOwnRequestDetails should be(List(RequestItemDetails(sum1, HelpDeskName)))

    //test search on part of the summary.
    allMyRequestsPage.search("great").getOwnRequestDetails should be(List(RequestItemDetails(sum2, KudosName)))
    // A term found in no summary must give an empty list, not every request.
    allMyRequestsPage.search("bad search").getOwnRequestDetails should be(Nil)

    //test search on issue key
    allMyRequestsPage.search(issueKey1).getOwnRequestDetails should be(List(RequestItemDetails(sum1, HelpDeskName)))
    allMyRequestsPage.search(issueKey2).getOwnRequestDetails should be(List(RequestItemDetails(sum2, KudosName)))

    // The status and filter query parameters alone must rebuild the filtered view, with "great
    // guy" matching only the kudos summary.
    val directUrl = product.getProductInstance().getBaseUrl + allMyRequestsPage.getUrl() + "?status=open&filter=great%20guy"
    product.getTester().gotoUrl(directUrl)
    allMyRequestsPage = product.getPageBinder().bind(classOf[MyRequestsPage])
    allMyRequestsPage.getOwnRequestDetails should be(List(RequestItemDetails(sum2, KudosName)))

  }

  private def testPagination() = {
    // Fifteen rounds of two requests each add 30, which with the 2 from testSearchAndStatus gives
    // the 32 checked below.
    for (i <- 1 to 15) {
      createHelpDeskBugQuickRequest(s"Help Desk Request $i", s"help desk request description $i")
      createKudosRequest("waldo", s"kudos summary $i")
    }

    var allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    assertMyRequestCount(32)
    allMyRequestsPage.getSelectedPage should be(1)

    val firstPageRequests = allMyRequestsPage.getOwnRequestDetails
    firstPageRequests.size should be(DefaultRequestsPerPage)

    allMyRequestsPage = allMyRequestsPage.goToPage(2)
    val secondPageRequests = allMyRequestsPage.getOwnRequestDetails
    // 32 requests minus the 20 on page one leaves 12.
    secondPageRequests.size should be(12)

    //test direct URL, verify content is the same
    val directUrl = product.getProductInstance().getBaseUrl + allMyRequestsPage.getUrl() + "?status=open&page=2"
    product.getTester().gotoUrl(directUrl)

    allMyRequestsPage = product.getPageBinder().bind(classOf[MyRequestsPage])
    allMyRequestsPage.getSelectedPage should be(2)
    // Comparing the whole list shows that the page parameter gives the same rows in the same order
    // as clicking to page 2.
    allMyRequestsPage.getOwnRequestDetails should be(secondPageRequests)

    //Make sure a fresh search resets selected page to 1
    allMyRequestsPage = allMyRequestsPage.search("")
    allMyRequestsPage.getSelectedPage should be(1)

    //Make sure that changing status resets selected page to 1
    allMyRequestsPage = allMyRequestsPage.goToPage(2)
    allMyRequestsPage = allMyRequestsPage.selectStatus("all")
    allMyRequestsPage.getSelectedPage should be(1)
  }

  private def testOrdering() = {
    var allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    val req1 = allMyRequestsPage.getOwnRequestDetails.apply(2)
    val req1Details = allMyRequestsPage.goToRequestByName(req1.summary)
    req1Details.addComment("Ronald comment")
    allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    allMyRequestsPage.getOwnRequestDetails.apply(0) should be(req1)

    val req2 = allMyRequestsPage.getOwnRequestDetails.apply(9)
    val req2Details = allMyRequestsPage.goToRequestByName(req2.summary)
    req2Details.addComment("This should be the most recent activity")
    allMyRequestsPage = product.getPageBinder.navigateToAndBind(classOf[MyRequestsPage])
    allMyRequestsPage.getOwnRequestDetails.apply(0) should be(req2)
    allMyRequestsPage.getOwnRequestDetails.apply(1) should be(req1)
  }

  private def extractIssueKeyFromCreateResponse(jsonStringResponse : String) : String = {
    import spray.json._
    import DefaultJsonProtocol._
    // Returns the "key" field of the reply; if the key is missing the result is an empty string,
    // and a value that is not a JSON string makes the cast throw.
    JsonParser(jsonStringResponse).asJsObject.fields.get("key").fold("")(x => x.asInstanceOf[JsString].value)
  }

  private def createHelpDeskBugQuickRequest(summary : String, description : String): String  = {
    // Called before every post because these requests must appear in ronald's own list.
    form.asRonald
    // Returns the raw reply body, which callers pass to extractIssueKeyFromCreateResponse.
    makeServiceDeskRequestWithXsrfToken(HelpDeskPortalId, 2, Map("summary" -> summary))
  }

  private def createKudosRequest(nominee : String, summary : String): String = {
    form.asRonald
    makeServiceDeskRequestWithXsrfToken(2, 4, Map("customfield_10000" -> nominee, "customfield_10001" -> "10000", "summary" -> summary))
  }

  private def assertMyRequestCount(count : Int): Unit = {
    // Binds the header on whatever page is loaded, so callers must navigate to the page first.
    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount should be(count)
  }

  /**
   * Checks both the heading shown on the page and the browser title, after each status change as
   * well as on first load.
   */
  private def validatePageTitle(myRequestPage: MyRequestsPage) : Unit = {
    myRequestPage.getPageHeader should be("My requests")
    myRequestPage.getPageTitle should be("My requests - Service Desk")
  }
}
