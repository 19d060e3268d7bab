/*
 * Integration test that checks the Service Desk getting-started and participant-settings REST
 * responses under the ABPLicenseEnabledData setup. Each test runs with the request-participants
 * agent feature flag turned on in before and reset in after. The single abpTest first strips every
 * user in AGENTS from the agent license group, then runs the private checks in a fixed order. That
 * order matters: testAdminPromotion creates project XYZ, which
 * testParticipantSettingsAreSafeByDefault reads later. testErrorGroupDeleted deletes the agent
 * group before the existing-project checks run.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{GettingStartedClient, ParticipantSettingsClient}
import com.atlassian.servicedesk.webtest.json.models.{IntroDialogResponse, ParticipantSettingsResponse}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport

class GettingStartedResourcePostABPTest
  extends ServiceDeskFunSuite
    with RestSupport
    with GettingStartedClient
    with ParticipantSettingsClient
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData
    with ServiceDeskTestMatcher {
  /**
   * Field name looked up in screen field lists to tell whether a project was set up with agent
   * participant fields.
   */
  val REQUEST_PARTICIPANTS_FIELD_NAME = "Request participants"

  val newProjectKey = "XYZ"
  val newProjectName = "My New Project"

  // The flag is set per test and reset afterwards, so the flag state does not carry over past this
  // suite.
  before {
    backdoor.sdFeatureControl.enableSDFeature(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_AGENT)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.REQUEST_PARTICIPANTS_AGENT)
  }

  abpTest("Getting started REST post-ABP") {
    // Removing the agents from the license group lets the later intro responses report users who
    // still need promotion.
    AGENTS.foreach(userName => backdoor.usersAndGroups.removeUserFromGroup(userName, AGENT_LICENSE_GROUP_NAME))
    checkDefaultResponseAsAdmin()
    testAshtonIntro()
    testPatriciaIntro()
    testAdminPromotion()
    testErrorGroupDeleted()
    testEnableExistingProjectHasParticipants()
    testParticipantSettingsAreSafeByDefault()
  }

  /**
   * Expects the user selected by rest.asAshton to be an admin, eligible for promotion and flagged
   * as first evaluator.
   */
  private def testAshtonIntro(): Unit = {
    rest.asAshton
    val introResponse: IntroDialogResponse = getDisplayData()
    introResponse.isAdmin should be(true)
    introResponse.isEligibleForPromotion should be(true)
    introResponse.isFirstEvaluator should be(true)
  }

  private def testPatriciaIntro(): Unit = {
    rest.asPatricia
    val introResponse = getDisplayData()
    introResponse.isAdmin should be(false)
    introResponse.requiresAgentPromotion should be(true)
    introResponse.isEligibleForPromotion should be(false) // not an admin
  }

  /**
   * Creating a project as admin is expected to place admin in the agent license group. This check
   * depends on the group removal at the start of the test.
   */
  private def testAdminPromotion(): Unit = {
    rest.asAdmin
    val createResponse = createSDProject(newProjectKey, newProjectName)
    createResponse.projectKey should be(newProjectKey)

    val adminIsInAgentGroup = backdoor.usersAndGroups.isUserInGroup("admin", AGENT_LICENSE_GROUP_NAME)
    adminIsInAgentGroup should be (true)

    // Because he's in the agent group, new projects should be including agent params
    backdoor.screens().getScreen("JIRA Service Desk Screen for Project XYZ").getFields.contains(REQUEST_PARTICIPANTS_FIELD_NAME) should be (true)

    // Make sure everything checks out for the other admin
    rest.asAshton
    val ashtonIntro = getDisplayData()
    ashtonIntro.isEligibleForPromotion should be(true)
  }

  /**
   * After the agent group is deleted, the intro data must still report a valid agent group. When
   * application roles are on, the group is recreated and set as the role default first.
   */
  private def testErrorGroupDeleted(): Unit = {
    backdoor.usersAndGroups.deleteGroup(AGENT_LICENSE_GROUP_NAME)
    // with application roles enabled, re-create the group and put it back on the role so the tests have it
    if (backdoor.applicationRoles2().isEnabled) {
      backdoor.usersAndGroups.addGroup(AGENT_LICENSE_GROUP_NAME)
      backdoor.applicationRoles2().putRoleAndSetDefault("jira-servicedesk", AGENT_LICENSE_GROUP_NAME)
    }

    rest.asAdmin
    val introResponse = getDisplayData()
    introResponse.isEligibleForPromotion should be (true)
    introResponse.hasValidAgentGroup should be (true)
  }

  /**
   * Baseline check, run before any project is created or the group is touched.
   */
  private def checkDefaultResponseAsAdmin(): Unit = {
    rest.asAdmin
    val introResponse: IntroDialogResponse = getDisplayData()
    introResponse.isUserDirWritable should be(true)
    introResponse.hasValidAgentGroup should be (true)
    introResponse.areAllLicensesUsed should be (false)
    introResponse.isLicenseCountExceeded should be (false)
  }

  private def testEnableExistingProjectHasParticipants(): Unit = {
    rest.asAdmin

    // Default Screen must lack the participants field before enabling and gain it after, which
    // shows enabling an existing project adds the field.
    backdoor.screens().getScreen("Default Screen").getFields.contains(REQUEST_PARTICIPANTS_FIELD_NAME) should be (false)
    // Here we're just using this as a test bed to compare new and existing project setups simultaneously
    enableExistingProjectAsServiceDesk(HELPDESK_KEY)
    backdoor.screens().getScreen("Default Screen").getFields.contains(REQUEST_PARTICIPANTS_FIELD_NAME) should be (true)
  }

  /**
   * Both the existing helpdesk and project XYZ must default to both settings false. This needs
   * testAdminPromotion to have created XYZ first.
   */
  private def testParticipantSettingsAreSafeByDefault(): Unit = {
    val safeSettings = new ParticipantSettingsResponse(false, false)
    getParticipantSettings(projectKey = HELPDESK_KEY) should be (safeSettings)
    getParticipantSettings(projectKey = newProjectKey) should be (safeSettings)
  }

}
