/*
 * Integration test that turns on the request-participants portal feature, adds participants to an
 * issue in the browser, then switches on participant settings from the project settings page and
 * reads each change back with getParticipantSettings. Setup enables the flag and runs the screen
 * upgrade task as admin, and teardown resets the flag. Both checks run inside one test, editing
 * first and settings second.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.settings.ParticipantSettingsPage
import com.atlassian.servicedesk.webtest.client.{AsyncUpgradeTaskClient, ParticipantSettingsClient, SDUserPickerClient}
import com.atlassian.servicedesk.webtest.json.models.ParticipantSettingsResponse
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}

class TestRequestParticipants
  extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with ParticipantSettingsClient
  with SDUserPickerClient
  with FailedTestScreenShot
  with EnabledKudosMigratedTestData
  with ServiceDeskDataRestore
  with AsyncUpgradeTaskClient
{
  before {
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_PORTAL)
    // the participants field has to be on the screens before the issue can be edited
    rest.executeAsUser("admin", "admin", () => {
      runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskAddParticipantFieldToScreens")
    })
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_PORTAL)
  }

  test("Test Request Participants - editing and settings") {
    testEditingParticipants()
    testParticipantSettings()
  }

  private def testEditingParticipants(): Unit = {
    val issue = loginToIssueAs(("admin", "admin"), "KUDOS-1")
    // The issue starts with no participants, and shouldEventually keeps retrying until the page
    // shows an empty list.
    issue.getParticipants shouldEventually be(Nil)

    issue.addParticipants("customfield_10300", "Ashton Administrator", "Ronald Dinyo")
    // Sorting makes the check pass whatever order the page lists the names in.
    issue.getParticipants.sorted shouldEventually be(List("Ashton Administrator", "Ronald Dinyo"))
  }

  private def testParticipantSettings(): Unit = {
    val KUDOS_KEY = "KUDOS"

    val settingsPage = login("admin", "admin", classOf[ParticipantSettingsPage], KUDOS_KEY)

    // The REST session is set to admin before the settings reads below.
    rest.asAdmin()

    // Each page toggle is followed by a read, so each step checks one flag: (false,false), then
    // (true,false), then (true,true).
    getParticipantSettings(KUDOS_KEY) should be(ParticipantSettingsResponse(false, false))

    settingsPage.setManageParticipantsEnabled(true)
    getParticipantSettings(KUDOS_KEY) should be(ParticipantSettingsResponse(true, false))

    settingsPage.setAutocompleteEnabled(true)
    getParticipantSettings(KUDOS_KEY) should be(ParticipantSettingsResponse(true, true))
  }
}
