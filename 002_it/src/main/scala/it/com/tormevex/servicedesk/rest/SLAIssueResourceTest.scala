/*
 * Integration test that acts as the project-one admin on the SLA client, has an agent raise a
 * request for a customer through the project-one portal, then fetches that request's SLA data and
 * expects one goal view and no earlier cycles.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.fugue.{Option => FOption}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class SLAIssueResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with BasicTestSetup
  with ServiceDeskTestMatcher
  with ServiceDeskWebClient {

  test("test get issue sla metric") {
    // Sets the caller before any SLA lookup, so the later getIssueSLA runs as this admin.
    sLAIssueClient.as(ADMIN_FOR_PROJECT_ONE, FOption.none())
    val testIssueKey = createRequest(
      AGENT_FOR_PROJECT_ONE,
      projectOnePortalId,
      projectOneGetItHelpRequestTypeId,
      Map("summary" -> "summary", "description" -> "help me", "reporter" -> CUSTOMER_FOR_PROJECT_ONE))

    // finds metrics on a request
    val response = sLAIssueClient.getIssueSLA(testIssueKey)
    // Checked before getOrNull, so the page below comes from the success branch.
    response.isRight should be(true)

    val pageResponse = response.getOrNull
    // A freshly created request is expected to carry exactly one SLA goal.
    pageResponse.getGoalViews.size should be(1)
    pageResponse.isHasPreviousCycles should be(false)
  }
}
