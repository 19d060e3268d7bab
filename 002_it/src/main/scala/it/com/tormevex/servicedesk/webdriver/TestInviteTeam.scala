/*
 * Browser tests drive the agent-side invite-team dialog as a site admin and as a project admin,
 * checking the new-license list, license-count message, submit button label and the flag shown
 * after submitting. Each test logs in, binds AgentNavigation to get the dialog, then calls private
 * helpers in a fixed order on that one dialog instance. Later helpers assert totals built up by
 * earlier ones, so steps cannot be reordered or dropped alone. A before hook forces the
 * invite-team feature flag on and an after hook resets it. Some tests set or unset the
 * "sd.fake.ondemand" system property, which changes the expected license wording, and some create
 * agents over REST partway through.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.AgentNavigation
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminAgentClient
import com.atlassian.servicedesk.webtest.json.models.AddAgentRequest
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, RenaissanceTag, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}

class TestInviteTeam extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore with ServiceDeskWebDriverSupport with RestSupport with ServiceDeskAdminAgentClient with FailedTestScreenShot with ABPLicenseEnabledData {

  // Runs before every test so the invite-team entry point is available; the after hook clears this
  // flag again.
  before {
    backdoor.sdFeatureControl.forceEnableSDFeature("sd.renaissance.project.ui.invite.team")
  }

  test("Invite team dialog as admin", RenaissanceTag) {
    login("admin", "admin", classOf[QueuesPage], KUDOS_KEY)
    val agentNavigation: AgentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    // Opening, closing and reopening checks that close sets isOpen to false and that the reopened
    // dialog again shows the people image with a disabled "Invite" button.
    openInviteTeamDialog(inviteTeamDialog)
    closeInviteTeamDialog(inviteTeamDialog)
    openInviteTeamDialog(inviteTeamDialog)
    enterNonExistedUser(inviteTeamDialog)
    promoteJiraUsersToAgents(inviteTeamDialog)
    inviteNewUserByEmail(inviteTeamDialog)
    inviteAgentByUserName(inviteTeamDialog)
    deleteAnAgent(inviteTeamDialog)
    submitInviteUsers(inviteTeamDialog)
  }

  // A project admin gets no suggestion for the unlicensed user waldo and cannot invite by email,
  // so only an existing agent can be added, and no license message appears.
  test("Invite team dialog as project admin", RenaissanceTag) {
    login("patricia", "patricia", classOf[QueuesPage], KUDOS_KEY)
    val agentNavigation: AgentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    openInviteTeamDialog(inviteTeamDialog)
    enterNonExistedUser(inviteTeamDialog)
    canNotPromoteJiraUsersToAgents(inviteTeamDialog)
    canNotInviteNewUserByEmail(inviteTeamDialog)
    inviteAgentByUserNameAsProjectAdmin(inviteTeamDialog)
    submitInviteUsersAsProjectAdmin(inviteTeamDialog)
  }

  test("Invite unlicensed user - BTF", RenaissanceTag) {
    // With the property unset, the expected license text has the "of 10" form.
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    login("admin", "admin", classOf[QueuesPage], KUDOS_KEY)
    val agentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog

    // The expected outcome depends on whether application roles are enabled on the server, so the
    // test picks the helper at run time.
    if (backdoor.applicationRoles2().isEnabled) {
      canInviteUnlicensedUser(inviteTeamDialog, isOnDemand = false)
    } else {
      cannotInviteUnlicensedUser(inviteTeamDialog, isOnDemand = false)
    }
  }

  test("Invite unlicensed user - OD", RenaissanceTag) {
    // With this property set, the expected license text drops the "of 10" total.
    backdoor.systemProperties().setProperty("sd.fake.ondemand","true")
    login("admin", "admin", classOf[QueuesPage], KUDOS_KEY)

    val agentNavigation = product.getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog

    cannotInviteUnlicensedUser(inviteTeamDialog, isOnDemand = true)
    // Unset at the end of the body so later tests start without the property; the BTF test also
    // unsets it at its start.
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState("sd.renaissance.project.ui.invite.team")
  }

  private def canInviteUnlicensedUser(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog, isOnDemand: Boolean) = {
    inviteTeamDialog.open()
    inviteTeamDialog.input("brad@example.com", "brad")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    verifyAndInviteOnePerson(inviteTeamDialog, isOnDemand)
  }

  /**
   * Typing brad's email as a new address yields exactly one error entry that links to brad's
   * profile, no license message and a disabled button; waldo is then added to show the dialog
   * still invites normally.
   */
  private def cannotInviteUnlicensedUser(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog, isOnDemand: Boolean) = {
    inviteTeamDialog.open()
    inviteTeamDialog.inputEmail("brad@example.com")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    val errorEmailsList = inviteTeamDialog.getErrorEmailsList
    errorEmailsList.size() should be(1)
    inviteTeamDialog.doesErrorMessageContainUserProfileLink(errorEmailsList.get(0), "brad", isOnDemand) should be(true)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")

    // waldo is the one new licensed person that verifyAndInviteOnePerson expects.
    inviteTeamDialog.input("wa", "waldo")
    verifyAndInviteOnePerson(inviteTeamDialog, isOnDemand)
  }

  /**
   * Expects exactly one new licensed person, then submits. Only the license text differs by mode:
   * "(4 now used)" when on demand, "(4 of 10 now used)" otherwise.
   */
  private def verifyAndInviteOnePerson(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog, isOnDemand: Boolean) = {
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(1)
    if (isOnDemand) {
      inviteTeamDialog.getNewAgentsCountMessage.getText() should be("1 agent license will be added (4 now used)")
    } else {
      inviteTeamDialog.getNewAgentsCountMessage.getText() should be("1 agent license will be added (4 of 10 now used)")
    }
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage.getText() should be("1 person")
    inviteTeamDialog.getLinksInLatestFlag.size() should be(1)
  }

  private def openInviteTeamDialog(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.open()
    inviteTeamDialog.isOpen should be(true)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(true)
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")
  }

  private def closeInviteTeamDialog(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.close()
    inviteTeamDialog.isOpen should be(false)
  }

  /**
   * The query "asd" must add nothing, because the next helper still expects a new-agent list of
   * size 1.
   */
  private def enterNonExistedUser(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("asd")
  }

  /**
   * waldo is counted as needing a license: one list entry and the usage moves to 4 of 10.
   */
  private def promoteJiraUsersToAgents(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.input("wa", "waldo")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(1)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("1 agent license will be added (4 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
  }

  /**
   * An email address for someone not yet known also takes a license, so the list grows to 2 and
   * usage to 5 of 10.
   */
  private def inviteNewUserByEmail(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.inputEmail("newuser@example.com")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("2 agent licenses will be added (5 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 2 people")
  }

  /**
   * The REST call makes "unallocated" an agent before it is searched. Selecting it raises the
   * button to 3 people while the license list and message stay at 2, since an existing agent needs
   * no new license.
   */
  private def inviteAgentByUserName(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    rest.asAdmin
    addAgent(new AddAgentRequest("unallocated@test.example", "unallocated", "Unallocated Agent"))
    inviteTeamDialog.input("un", "unallocated")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("2 agent licenses will be added (5 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 3 people")
  }

  private def deleteAnAgent(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    rest.asAdmin
    // Another agent is created the same way, so the button reaches 4 people while licenses stay at
    // 2.
    addAgent(new AddAgentRequest("delete@test.example", "delete", "Delete Agent"))
    inviteTeamDialog.input("delete", "delete")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("2 agent licenses will be added (5 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 4 people")

    // Removing the first row in the agent list lowers the button from 4 to 3 but leaves the
    // license message at 2, so that row was not using a license.
    val needToBeDeletedAgent = inviteTeamDialog.getAgentList.get(0)
    inviteTeamDialog.getDeleteButton(needToBeDeletedAgent).click()
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("2 agent licenses will be added (5 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 3 people")
  }

  /**
   * As project admin, "wa" must give no suggestion, whereas the admin test picks waldo from the
   * same query.
   */
  private def canNotPromoteJiraUsersToAgents(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("wa")
  }

  private def canNotInviteNewUserByEmail(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("newuser@example.com")
  }

  /**
   * For a project admin, selecting an existing agent leaves the new-license list empty and the
   * message blank, yet enables "Invite 1 person".
   */
  private def inviteAgentByUserNameAsProjectAdmin(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    rest.asAdmin
    addAgent(new AddAgentRequest("unallocated@test.example", "unallocated", "Unallocated Agent"))
    inviteTeamDialog.input("un", "unallocated")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(0)
    inviteTeamDialog.getNewAgentsCountMessage.getText() should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
  }

  /**
   * The flag count "3 people" matches the button label left after deleteAnAgent.
   */
  private def submitInviteUsers(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage.getText() should be("3 people")
    inviteTeamDialog.getLinksInLatestFlag.size() should be(1)
  }

  /**
   * One person matches the single agent added by inviteAgentByUserNameAsProjectAdmin.
   */
  private def submitInviteUsersAsProjectAdmin(inviteTeamDialog: com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog) = {
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage.getText() should be("1 person")
    inviteTeamDialog.getLinksInLatestFlag.size() should be(1)
  }
}
