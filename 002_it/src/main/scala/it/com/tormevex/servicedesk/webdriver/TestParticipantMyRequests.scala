/*
 * A browser test of the customer portal's My Requests page, covering requests where the user is a
 * participant rather than the reporter. Before each test it creates a service desk with admin,
 * waldo and ronald, stores the project key, portal, request type and screen name in fields, and
 * switches off the advanced portal request filter. The single test saves and then forces the
 * allow-unassigned option. It then runs two scenarios in order: admin viewing, searching and
 * status-filtering participating requests, and waldo leaving a request. The after hook resets the
 * feature flag and restores the saved option.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.rest.api.issue.{IssueFields, ResourceRef}
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import com.atlassian.servicedesk.portal.{MyRequestsPage, RequestItemDetails}
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.customer.requests.TestAllRequestsFilter
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.DefaultTestData
import it.com.tormevex.servicedesk.util.DefaultTestData.{WALDO, _}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}

class TestParticipantMyRequests extends ServiceDeskFunSuite
with ServiceDeskWebDriverSupport
with FailedTestScreenShot
with ServiceDeskWebClient
with RequestParticipantsClient
with TestSetupSupport {
  /**
   * Stays empty unless the test records the option's original value, so the after hook's foreach
   * restores nothing when the test never changed it.
   */
  private var allowUnassigned: Option[Boolean] = _
  private var projectKey: String = _
  private var portalId: Int = _
  private var requestTypeId: Int = _
  private var portalName: String = _
  private var screenName: String = _

  before {
    val testSetup: IntegrationTestSetupResponse = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminAndWaldoAndRonald)
    val project = testSetup.getProjectSetupResponses.get(0)
    val requestType = project.getRequestTypeResponses.get(0)

    projectKey = project.getProjectKey
    portalId = project.getPortalId.toInt
    requestTypeId = requestType.getId.toInt
    portalName = project.getProjectName
    // resolveIssue adds the Resolution field to the screen with this exact name, so it must follow
    // the pattern of the project's screen.
    screenName = s"JIRA Service Desk Screen for Project $projectKey"
    allowUnassigned = Option.empty
    // The advanced portal request filters are switched off for this test
    backdoor.sdFeatureControl().forceDisableSDFeature(TestAllRequestsFilter.PORTAL_REQUESTS_ADVANCED_FILTER_FEATURE_FLAG)
  }

  after {
    allowUnassigned.foreach(allow => backdoor.applicationProperties().setOption("jira.option.allowunassigned", allow))
    backdoor.sdFeatureControl().resetSDFeatureFlagState(TestAllRequestsFilter.PORTAL_REQUESTS_ADVANCED_FILTER_FEATURE_FLAG)
  }

  test("Test view participating requests") {
    // Reads the current value before overwriting it, so that after can restore it even if a later
    // assertion fails.
    allowUnassigned = Some(backdoor.applicationProperties().getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties().setOption("jira.option.allowunassigned", true)
    rest.asAdmin()

    testViewingAndSearchingParticipatingRequests()
    testParticipantsCanLeaveRequests()
  }

  private def testViewingAndSearchingParticipatingRequests() {
    val ronaldRequestSummary: String = "created by ronald"
    val adminRequestSummary: String = "created by admin"
    val issueKeyCreatedByRonald: String = createRequest(
      portalId,
      requestTypeId,
      DefaultTestData.RONALD,
      DefaultTestData.RONALD,
      ronaldRequestSummary)

    createRequest(portalId, requestTypeId, ADMIN, ADMIN, adminRequestSummary)
    // Making admin a participant on ronald's request puts it in admin's participating list but
    // never in admin's own list.
    setRequestParticipants(List("admin"), issueKeyCreatedByRonald)

    val myRequestsPage: MyRequestsPage = login("admin", "admin", classOf[MyRequestsPage])
    myRequestsPage.getOwnRequestDetails() should be(List(new RequestItemDetails(adminRequestSummary, portalName)))
    myRequestsPage.getParticipatingRequestSummaries() should be(List(ronaldRequestSummary))

    // Only ronald's request matches "ronald", so admin's own list becomes empty while the
    // participating list keeps ronald's request.
    myRequestsPage.search("ronald")
    myRequestsPage.getOwnRequestDetails() should be(List.empty)
    myRequestsPage.getParticipatingRequestSummaries() should be(List(ronaldRequestSummary))

    // The request is resolved through the backdoor, then the search is cleared. The "open" filter
    // then hides the resolved participating request, and "closed" shows it again.
    resolveIssue(issueKeyCreatedByRonald)
    myRequestsPage.search("")
    myRequestsPage.selectStatus("open")
    myRequestsPage.getOwnRequestDetails() should be(List(new RequestItemDetails(adminRequestSummary, portalName)))
    myRequestsPage.getParticipatingRequestSummaries() should be(List.empty)

    myRequestsPage.selectStatus("closed")
    myRequestsPage.getOwnRequestDetails() should be(List.empty)
    myRequestsPage.getParticipatingRequestSummaries() should be(List(ronaldRequestSummary))

    myRequestsPage.goToRequestByName(ronaldRequestSummary)
  }

  private def testParticipantsCanLeaveRequests() {
    val participatingRequestSummary: String = "Test summary"
    val issueKey: String = createRequest(
      portalId,
      requestTypeId,
      DefaultTestData.RONALD,
      DefaultTestData.RONALD,
      participatingRequestSummary)

    // Participants are set with admin's credentials rather than the current REST session user.
    rest.executeAsUser(ADMIN, ADMIN) {
      setRequestParticipants(List(DefaultTestData.WALDO), issueKey)
    }

    val waldoRequestsPage: MyRequestsPage = login(WALDO, WALDO, classOf[MyRequestsPage])
    waldoRequestsPage.getParticipatingRequestSummaries() should be(List(participatingRequestSummary))

    val requestDetails = waldoRequestsPage.goToRequestByName(participatingRequestSummary)
    // The people involved are expected in order: the reporter (ronald), then the participant
    // (waldo).
    requestDetails.getPeopleInvolved() should be(List(RONALD_FULL_NAME, WALDO_FULL_NAME))

    // Leaving the request returns to My Requests, where waldo no longer participates in anything.
    val secondVisit: MyRequestsPage = requestDetails.leaveRequest()
    secondVisit.getParticipatingRequestSummaries() should be(List.empty)
  }

  private def resolveIssue(issueKey: String) {
    // The Resolution field has to be on the screen before the backdoor can set a resolution, here
    // referenced by id "1".
    backdoor.screens().addFieldToScreen(screenName, "Resolution")

    val issueFields: IssueFields = new IssueFields()
    issueFields.resolution(ResourceRef.withId("1"))
    backdoor.issues().setIssueFields(issueKey, issueFields)
  }

}
