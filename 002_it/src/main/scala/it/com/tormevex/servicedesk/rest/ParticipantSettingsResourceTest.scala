/*
 * Integration test that, as admin, saves each of the four combinations of the two participant
 * flags for project one and checks that the response echoes them, then expects the same save from
 * a project-one agent to fail with status 400.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient
import com.atlassian.servicedesk.webtest.json.models.ParticipantSettingsResponse
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ParticipantSettingsResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
  with BasicTestSetup
  with ParticipantSettingsClient {

  test("Test participant settings resource") {
    testParticipantSetting()
  }

  private def testParticipantSetting(): Unit = {
    rest.as(ADMIN)

    // Each step changes exactly one flag from the previous step; for example, true,true to
    // true,false turns off autocomplete alone.
    testApplyValidSettings(true, true)
    testApplyValidSettings(true, false)
    testApplyValidSettings(false, false)
    testApplyValidSettings(false, true)

    // Runs last because it switches the REST user and never switches back.
    testNoPermission()
  }

  private def testApplyValidSettings(manageEnabled: Boolean, autocompleteEnabled: Boolean): Unit = {
    val response: ParticipantSettingsResponse = setParticipantSettings(projectOneKey, manageEnabled, autocompleteEnabled)

    response.manageEnabled should be(manageEnabled)
    response.autocompleteEnabled should be(autocompleteEnabled)
  }

  private def testNoPermission(): Unit = {
    rest.as(AGENT_FOR_PROJECT_ONE)
    setParticipantSettingsExpectingError(projectOneKey, manageEnabled = true, autocompleteEnabled = true, expectedStatus = 400)
  }

}
