/*
 * Integration tests for the workflow request-type REST calls against a restored Kudos service
 * desk. Each test switches the REST session to admin, then either reads the status mappings of
 * three request types or posts new mappings for one and checks what comes back.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import it.com.tormevex.servicedesk.client.WorkflowRequestTypeClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.json.models.RequestStatusMapping
import it.com.tormevex.servicedesk.data.constants.RequestTypesConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}

import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers
import spray.json._
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class OldRequestTypeResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with WorkflowRequestTypeClient with ServiceDeskAdminClient with TestConstants with KudosTestData with ServiceDeskDataRestore with RequestTypesConstants
{
  // Runs before every test, so each one starts from the same setup rather than from state left by
  // the other.
  before {
    setupKudosServiceDesk()
  }

  test("Get Workflow Request Types")
  {
    rest.asAdmin
    // Results are discarded, so this test only exercises the read call for each request type.
    getWorkflowStatuses(KudosProjectKey, RT1Id)
    getWorkflowStatuses(KudosProjectKey, RT2Id)
    getWorkflowStatuses(KudosProjectKey, RT3Id)
  }

  test("Post Workflow RequestTypes") {
    rest.asAdmin

    val response = postWorkflowStatuses(KudosProjectKey, RT1Id, JsArray(
      RequestStatusMapping.me2json(RequestStatusMapping("1", "Open", Some("a custom"))),
      RequestStatusMapping.me2json(RequestStatusMapping("3", "In Progress", None)),
      RequestStatusMapping.me2json(RequestStatusMapping("5", "Resolved", Some("")))))

    response.issueTypeId shouldBe 7
    // Indexing assumes the response keeps the posted order of statuses.
    response.statuses(0) should ServiceDeskModelMatchers.beLike(RequestStatusMapping("1", "Open", Some("a custom")))
    // Posted with None, this entry is expected back as Some(""), so absent and empty values come
    // back alike.
    response.statuses(1) should ServiceDeskModelMatchers.beLike(RequestStatusMapping("3", "In Progress", Some("")))
    response.statuses(2) should ServiceDeskModelMatchers.beLike(RequestStatusMapping("5", "Resolved", Some("")))
  }
}
