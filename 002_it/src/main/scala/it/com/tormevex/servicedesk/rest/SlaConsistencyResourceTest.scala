/*
 * A ScalaTest suite, run through JUnit, that combines REST, admin, matcher, SLA-consistency client
 * and basic-setup traits; its single test fetches project one's SLA consistency data as an agent
 * and expects it fully current.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{ServiceDeskAdminClient, SlaConsistencyClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class SlaConsistencyResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with TestConstants
  with ServiceDeskAdminClient
  with ServiceDeskTestMatcher
  with SlaConsistencyClient
  with BasicTestSetup {

  test("Consistency Checking") {
    // The user is switched before the data request.
    rest as AGENT_FOR_PROJECT_ONE

    val data = getConsistencyData(projectOneKey)
    data.upToDate should equal(true)
    data.updating should equal(false)
    data.outdatedIssueCount should equal(0)
    // Exactly one issue is expected in project one.
    data.totalIssueCount should equal(1)
    // The queue state is compared as an exact string.
    data.queueInfo.state should equal("not queued")
  }
}
