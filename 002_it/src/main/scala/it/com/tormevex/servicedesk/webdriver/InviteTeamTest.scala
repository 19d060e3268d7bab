/*
 * Browser tests for the invite-team dialog reached from the agent navigation. The tests log in as
 * ADMIN, bind AgentNavigation to get an InviteTeamDialog, and drive it through private helpers.
 * The helpers type entries, then assert the people image, the new-agent list, the license count
 * message, the submit button and the success flag. Server state is changed through backdoor and
 * REST calls before the UI is checked: adding agents, inactivating or deleting users, and creating
 * issues. The admin test chains several helpers on one open dialog, so each later helper's
 * expected counts include everything earlier steps added. Tests named OD set sd.fake.ondemand to
 * true, which changes the expected count text and error links; the after hook unsets it again.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.testkit.beans.UserDTO
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.servicedesk.admin.AgentSetPasswordPage
import com.atlassian.servicedesk.agent.AgentNavigation
import com.atlassian.servicedesk.agent.customers.CustomersPaginationPage
import com.atlassian.servicedesk.agent.inviteteam.InviteTeamDialog
import com.atlassian.servicedesk.agent.workload.WorkloadPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.category.AgentCountTests
import it.com.tormevex.servicedesk.client.AgentClient
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{_}
import it.com.tormevex.servicedesk.util.MailAccount
import org.apache.commons.lang.RandomStringUtils
import org.apache.commons.lang.StringUtils.isBlank
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith

/**
 * Run through JUnit so the AgentCountTests category can select it; the exact totals asserted
 * below, such as 5 of 10, assume the agent count the setup leaves at the start of each test.
 */
@RunWith(classOf[org.scalatest.junit.JUnitRunner])
@Category(Array(classOf[AgentCountTests]))
class InviteTeamTest
  extends ServiceDeskFunSuite
    with OutgoingMailEnabled
    with BasicTestSetup
    with ServiceDeskWebDriverSupport
    with RestSupport
    with AgentClient
    with ServiceDeskTestUtil {
  /**
   * Username and email of the user that setUpUnlicensedUser creates; the email is typed into the
   * dialog and the username is the suggestion expected to match it.
   */
  private val UNLICENSED_USER: String = "blah+123"
  private val UNLICENSED_USER_EMAIL: String = "blah+123@example.com"

  /**
   * Fixture agents in the order the workload page is expected to list them; the email test appends
   * the invited agent's email, then its full name once the account is activated.
   */
  private val AGENTS_WITH_FULL_NAME = List(ADMIN, ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE)

  /**
   * Called before every test so success flags are shown; inviteOnePerson and submitInviteUsers
   * read the latest flag and would fail without them.
   */
  def reEnableAuiFlagNotification(): Unit = {
    //Disabling the aui-flag-disable module of the func-test-plugin re-enables AUI flag notifications
    backdoor.plugins.disablePluginModule("com.atlassian.jira.dev.func-test-plugin:aui-flag-disable")
  }

  /**
   * Puts the module back to enabled after each test, undoing what reEnableAuiFlagNotification did.
   */
  def disableAuiFlagNotification(): Unit = {
    //disables the AUI flag notification again
    backdoor.plugins.enablePluginModule("com.atlassian.jira.dev.func-test-plugin:aui-flag-disable")
  }

  before {
    reEnableAuiFlagNotification()
  }

  after {
    // Unset after every test, BTF ones included, and ScalaTest runs the after block even when a
    // test fails, so an OD test never leaves its property for the next test.
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    disableAuiFlagNotification()
  }

  private def inactivateUser(username: String): Unit = {
    val user = backdoor.usersAndGroups().getUserByName(username);
    // Writes the fetched user back with the first UserDTO argument false, passing its directory
    // id, display name, email, key and names unchanged; tests call this before checking that the
    // dialog rejects the user.
    backdoor.usersAndGroups().updateUser(new UserDTO(false, user.getDirectoryId, user.getDisplayName, user.getEmail, user.getKey, user.getName, user.getUsername, null))
  }

  /**
   * Creates an issue in project one with the given reporter, so that user is tied to an issue
   * before the tests delete it.
   */
  private def createIssue(reporter: String): Unit = {
    val itHelpIssueTypeId: String = projectOneResponse.issueType(IT_HELP_ISSUE_TYPE_NAME).getId

    val issueKey = createSimpleServiceDeskIssue(projectOneKey, itHelpIssueTypeId, reporter, "summary", "description")
    // isBlank is true for null as well as empty, so a missing key also fails here.
    isBlank(issueKey) should not be true
  }

  /**
   * BTF path: the unlicensed user is offered as a suggestion and can be picked, and
   * verifyAndInviteOnePerson then expects one new license and a one-person flag.
   */
  private def canInviteUnlicensedUser(inviteTeamDialog: InviteTeamDialog, isOnDemand: Boolean): Unit = {
    setUpUnlicensedUser()
    inviteTeamDialog.open()
    inviteTeamDialog.input(UNLICENSED_USER_EMAIL, UNLICENSED_USER)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    verifyAndInviteOnePerson(inviteTeamDialog, isOnDemand)
  }

  /**
   * OD path: the same email yields exactly one error entry with a link for the username, no count
   * message and a disabled Invite button.
   */
  private def cannotInviteUnlicensedUser(inviteTeamDialog: InviteTeamDialog, isOnDemand: Boolean): Unit = {
    setUpUnlicensedUser()
    inviteTeamDialog.open()
    inviteTeamDialog.inputEmail(UNLICENSED_USER_EMAIL)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    val errorEmailsList: java.util.List[PageElement] = inviteTeamDialog.getErrorEmailsList()
    errorEmailsList.size() should be(1)
    inviteTeamDialog.doesErrorMessageContainExpectedLink(errorEmailsList.get(0), UNLICENSED_USER, isOnDemand, true) should be(true);
    inviteTeamDialog.getNewAgentsCountMessage().getText should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")
    // Adding the project-one customer after the error shows the dialog still accepts a valid entry
    // beside it; the totals and the button count only the customer, not the rejected email.
    inviteTeamDialog.input(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)
    verifyAndInviteOnePerson(inviteTeamDialog, isOnDemand)
  }

  /**
   * Expects the email of an existing agent to give one error with the fixed already-an-agent text
   * and a disabled button; callers must have invited that person first.
   */
  private def cannotInviteExistingAgent(inviteTeamDialog: InviteTeamDialog, email: String): Unit = {
    inviteTeamDialog.open()
    inviteTeamDialog.inputEmail(email)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    val errorEmailsList: java.util.List[PageElement] = inviteTeamDialog.getErrorEmailsList()
    errorEmailsList.size() should be(1)
    inviteTeamDialog.doesErrorMessageContainExpectedText(errorEmailsList.get(0), "This user is already an agent for the project.") should be(true);
    inviteTeamDialog.getNewAgentsCountMessage().getText should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")
  }

  /**
   * Picks the suggestion labelled username for the typed email and submits at once; used both to
   * create agents and to show that an address can be invited again after its user is deleted.
   */
  private def canAndDoInviteUser(inviteTeamDialog: InviteTeamDialog, email: String, username: String): Unit = {
    inviteTeamDialog.open()
    inviteTeamDialog.input(email, username)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteOnePerson(inviteTeamDialog)
  }

  private def cannotInviteInactiveUser(inviteTeamDialog: InviteTeamDialog, email: String, username: String, isOnDemand: Boolean, containsUserProfileLink: Boolean): Unit = {
    inviteTeamDialog.open()
    inviteTeamDialog.inputEmail(email)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    val errorEmailsList: java.util.List[PageElement] = inviteTeamDialog.getErrorEmailsList()
    errorEmailsList.size() should be(1)
    // The flag only selects the last argument passed to doesErrorMessageContainExpectedLink; the
    // tests pass false only for a user who reported an issue and was then deleted.
    if (containsUserProfileLink) {
      inviteTeamDialog.doesErrorMessageContainExpectedLink(errorEmailsList.get(0), username, isOnDemand, true) should be(true);
    } else {
      inviteTeamDialog.doesErrorMessageContainExpectedLink(errorEmailsList.get(0), username, isOnDemand, false) should be(true);
    }
    inviteTeamDialog.getNewAgentsCountMessage().getText should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")
  }

  private def setUpUnlicensedUser(): Unit = {
    // The user exists but ends outside JIRA_USERS_GROUP_NAME, the state both unlicensed tests rely
    // on; calling this twice in one test would add the same name again.
    backdoor.usersAndGroups().addUser(UNLICENSED_USER)
    backdoor.usersAndGroups().removeUserFromGroup(UNLICENSED_USER, JIRA_USERS_GROUP_NAME);
  }

  private def verifyAndInviteOnePerson(inviteTeamDialog: InviteTeamDialog, isOnDemand: Boolean): Unit = {
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList().size() should be(1)
    // The bracketed number counts pending licenses too: the admin test goes from 5 of 10 to 6 of
    // 10 as soon as one new agent is typed. So 5 here means 4 in use before the invite. The OD
    // text omits the limit of 10.
    if (isOnDemand) {
      inviteTeamDialog.getNewAgentsCountMessage().getText should be("1 agent license will be added (5 now used)")
    } else {
      inviteTeamDialog.getNewAgentsCountMessage().getText should be("1 agent license will be added (5 of 10 now used)")
    }
    inviteOnePerson(inviteTeamDialog)
  }

  /**
   * Shared last step: the button label counts every pending entry, and after submit the flag must
   * read 1 person with exactly one link.
   */
  private def inviteOnePerson(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage().getText should be("1 person")
    inviteTeamDialog.getLinksInLatestFlag().size() should be(1)
  }

  /**
   * Checks the empty state: image shown, button disabled and labelled Invite; every helper that
   * types an entry then expects the image hidden.
   */
  private def openInviteTeamDialog(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.open()
    inviteTeamDialog.isOpen should be(true)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(true)
    inviteTeamDialog.getSubmitButton.isEnabled should be(false)
    inviteTeamDialog.getSubmitButton.getText should be("Invite")
  }

  private def closeInviteTeamDialog(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.close()
    inviteTeamDialog.isOpen should be(false)
  }

  private def enterNonExistedUser(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("asd")
  }

  /**
   * Second step of the admin chain: oldagent is already pending, so the button counts two people.
   * Only the customer needs a new license, taking 5 of 10 to 6 of 10.
   */
  private def promoteJiraUsersToAgents(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.input(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(1)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("1 agent license will be added (6 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 2 people")
  }

  /**
   * A brand-new email also needs a license: two new agents, 7 of 10 used, and three people on the
   * button.
   */
  private def inviteNewUserByEmail(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.inputEmail("newuser@gmail.com")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("2 agent licenses will be added (7 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 3 people")
  }

  /**
   * First step of the admin chain: addAgent makes oldAgent an agent before it is typed, so it adds
   * no license. The message reads 5 of 10 used with no new agents, yet the button still counts it
   * as one person.
   */
  private def inviteAgentByUserNameAtTheFirstTime(inviteTeamDialog: InviteTeamDialog): Unit = {
    rest.as(ADMIN)
    addAgent("oldAgent", "oldAgent", "oldAgent@blah.com")
    inviteTeamDialog.input("oldagent", "oldagent")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(0)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("5 of 10 agent licenses used")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
  }

  /**
   * addAgent takes one more license on the server, so used rises from 7 to 8 of 10 while the
   * new-agent list stays at two. The prefix un must bring up the unallocated suggestion, and the
   * button reaches four people.
   */
  private def inviteAgentByUserName(inviteTeamDialog: InviteTeamDialog): Unit = {
    rest.as(ADMIN)
    addAgent("unallocated", "Unallocated", "unallocated@blah.com")
    inviteTeamDialog.input("un", "unallocated")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("2 agent licenses will be added (8 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 4 people")
  }

  /**
   * Another server-side agent raises used to 9 of 10 and the button to five people.
   */
  private def deleteAnAgent(inviteTeamDialog: InviteTeamDialog): Unit = {
    rest.as(ADMIN)
    addAgent("delete", "delete", "delete@blah.com")
    inviteTeamDialog.input("delete", "delete")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(2)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("2 agent licenses will be added (9 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 5 people")

    // Removing entry 0 drops the button to four but leaves the license message unchanged, so the
    // assertions expect the removed entry to be one that needed no new license.
    inviteTeamDialog.removeAgentInvitation(0)
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("2 agent licenses will be added (9 of 10 now used)")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 4 people")
  }

  private def canNotPromoteJiraUsersToAgents(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("wa")
  }

  private def canNotInviteNewUserByEmail(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.inputWithNoSuggestions("newuser@gmail.com")
  }

  private def inviteAgentByUserNameAsProjectAdmin(inviteTeamDialog: InviteTeamDialog): Unit = {
    rest.asAdmin()
    addAgent("unallocated", "unallocated", "unallocated@blah.com")
    inviteTeamDialog.input("un", "unallocated")
    inviteTeamDialog.getPeopleImageWrapper.isVisible should be(false)
    inviteTeamDialog.getNewAgentsList.size() should be(0) // a project admin sees no new agents counted
    inviteTeamDialog.getNewAgentsCountMessage.getText should be("")
    inviteTeamDialog.getSubmitButton.isEnabled should be(true)
    inviteTeamDialog.getSubmitButton.getText should be("Invite 1 person")
  }

  /**
   * Ends the admin chain: the four remaining entries go out in one submit and are reported in one
   * flag.
   */
  private def submitInviteUsers(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage().getText should be("4 people")
    inviteTeamDialog.getLinksInLatestFlag().size() should be(1)
  }

  private def submitInviteUsersAsProjectAdmin(inviteTeamDialog: InviteTeamDialog): Unit = {
    inviteTeamDialog.submit()
    inviteTeamDialog.getLatestFlagMessage().getText should be("1 person")
    inviteTeamDialog.getLinksInLatestFlag().size() should be(1)
  }

  test("Invite new agent by email") {
    val agentFullname = "A different name"
    val agentEmail = "sample@sample.com"
    // Configure mail and a new user
    addUsers(List[MailAccount](new MailAccount(agentEmail, "user1", "user1")))

    val workloadPage = login(ADMIN, ADMIN, classOf[WorkloadPage], projectOneKey)

    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog

    //    When invite new user
    inviteTeamDialog.open()
    // Only the address is typed, so submitting invites a new account; until it is activated the
    // workload page lists it by its email.
    inviteTeamDialog.inputEmail(agentEmail)
    inviteTeamDialog.submit()

    // shouldEventually retries the timed query until the list matches, because the new agent can
    // appear after submit returns.
    convertToTimedQuery(workloadPage.getAgents) shouldEventually be(AGENTS_WITH_FULL_NAME ++ List(agentEmail))

    // Process queue to create mail message
    flushQueue()

    // The mail exists only after flushQueue processes the queue; the first element with class
    // js-invitation-link holds the activation URL, and get(0) fails the test if the mail lacks it.
    val content = getHtmlMailContent(mailService().waitAndGetReceivedMessage())
    val invitationLink = content.getElementsByClass("js-invitation-link").get(0).attr("href")
    // Logs the admin out so the invitation link is opened without a session.
    product.logout()

    //    Activate an account
    product().getTester().gotoUrl(invitationLink)
    val setPasswordPage = product().getPageBinder().bind(classOf[AgentSetPasswordPage], projectOneKey)
    // Eight random alphanumerics plus a fixed uppercase letter and symbol, so the password always
    // contains both kinds of character.
    val randomPass = RandomStringUtils.randomAlphanumeric(8) + "U$"
    setPasswordPage.bindElements().submitPasswordWithFullname(randomPass, agentFullname)
    product.logout()

    // Verify the agent list is updated
    val WorkloadPageAfterUpdated = login(ADMIN, ADMIN, classOf[WorkloadPage], projectOneKey)
    // After activation the full name given on the set-password page replaces the email in the
    // list.
    convertToTimedQuery(WorkloadPageAfterUpdated.getAgents) shouldEventually be(AGENTS_WITH_FULL_NAME ++ List(agentFullname))

    // Verify the ability login of the new user
    product.logout()
    // Binding CustomersPaginationPage after logging in with the email and new password shows the
    // account works.
    login(agentEmail, randomPass, classOf[CustomersPaginationPage], projectOneKey)
  }

  // Runs the chained helpers in order on one open dialog. Reordering them breaks their expected
  // counts, because each step asserts totals that include earlier entries and agents added by
  // earlier steps.
  test("Invite team dialog as admin") {
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)

    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    openInviteTeamDialog(inviteTeamDialog)

    inviteAgentByUserNameAtTheFirstTime(inviteTeamDialog)

    promoteJiraUsersToAgents(inviteTeamDialog)

    inviteNewUserByEmail(inviteTeamDialog)

    inviteAgentByUserName(inviteTeamDialog)

    deleteAnAgent(inviteTeamDialog)

    submitInviteUsers(inviteTeamDialog)
  }

  test("Invite unlicensed user - BTF") {
    //    Given as an admin

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)

    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    // sd.fake.ondemand is left unset here, so the unlicensed user can be invited.
    canInviteUnlicensedUser(inviteTeamDialog, false)
  }

  test("Invite unlicensed user - OD") {
    // Set before login so the dialog loads in OD mode, where the same unlicensed user is rejected.
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    //    Given as an admin

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)

    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    cannotInviteUnlicensedUser(inviteTeamDialog, true)
  }

  test("Re Invite agent - BTF") {
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    canAndDoInviteUser(inviteTeamDialog, NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT)

    // Logging in again reloads the page, so the second dialog starts empty and
    // NO_PROJECT_AGENT_EMAIL is now an existing agent.
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation2 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog2 = agentNavigation2.getInviteTeamDialog

    cannotInviteExistingAgent(inviteTeamDialog2, NO_PROJECT_AGENT_EMAIL)
  }

  test("Re Invite agent - OD") {
    // Same steps as the BTF test with the OD property set; the already-an-agent text is expected
    // unchanged.
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog
    canAndDoInviteUser(inviteTeamDialog, NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation2 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog2 = agentNavigation2.getInviteTeamDialog

    cannotInviteExistingAgent(inviteTeamDialog2, NO_PROJECT_AGENT_EMAIL)
  }

  test("Invite inactive user - BTF") {
    rest.asAdmin()
    // Open access is enabled for project one first. Each later check logs in again to get a fresh
    // dialog after the user state changes.
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    inactivateUser(CUSTOMER_FOR_PROJECT_ONE)
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog

    // The inactivated customer is rejected, and the error must carry a profile link.
    cannotInviteInactiveUser(inviteTeamDialog, CUSTOMER_FOR_PROJECT_ONE_EMAIL, CUSTOMER_FOR_PROJECT_ONE, false, true)

    // NO_PROJECT_AGENT reports an issue and is then deleted; its email can still be invited, with
    // the suggestion labelled by the email itself.
    createIssue(NO_PROJECT_AGENT)
    backdoor.usersAndGroups().deleteUser(NO_PROJECT_AGENT)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation2 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog2 = agentNavigation2.getInviteTeamDialog
    canAndDoInviteUser(inviteTeamDialog2, NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT_EMAIL)

    val newUser = "sample@testemail.pp"
    // All four arguments are the email; adding it to AGENT_USERS_GROUP_NAME lets it be invited
    // right away.
    backdoor.usersAndGroups().addUser(newUser, newUser, newUser, newUser)
    backdoor.usersAndGroups().addUserToGroup(newUser, AGENT_USERS_GROUP_NAME);

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation3 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog3 = agentNavigation3.getInviteTeamDialog

    canAndDoInviteUser(inviteTeamDialog3, newUser, newUser)

    inactivateUser(newUser)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation4 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog4 = agentNavigation4.getInviteTeamDialog

    // Once inactivated, the same user is rejected, again with a profile link.
    cannotInviteInactiveUser(inviteTeamDialog4, newUser, newUser, false, true)

    backdoor.usersAndGroups().deleteUser(newUser)
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation5 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog5 = agentNavigation5.getInviteTeamDialog

    // After deletion the address can be invited once more.
    canAndDoInviteUser(inviteTeamDialog5, newUser, newUser)
    val newUser2 = "sample2@testemail.pp"
    backdoor.usersAndGroups().addUser(newUser2, newUser2, newUser2, newUser2)
    backdoor.usersAndGroups().addUserToGroup(newUser2, AGENT_USERS_GROUP_NAME);
    // newUser2 reports an issue before it is deleted, and its error is then expected without a
    // profile link.
    createIssue(newUser2)
    backdoor.usersAndGroups().deleteUser(newUser2)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation6 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog6 = agentNavigation6.getInviteTeamDialog

    cannotInviteInactiveUser(inviteTeamDialog6, newUser2, newUser2, false, false)
  }

  test("Invite inactive user - OD") {
    rest.asAdmin()
    // Same sequence as the BTF test, with the OD property set so each error link is checked in its
    // OD form.
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    inactivateUser(CUSTOMER_FOR_PROJECT_ONE)
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog = agentNavigation.getInviteTeamDialog

    cannotInviteInactiveUser(inviteTeamDialog, CUSTOMER_FOR_PROJECT_ONE_EMAIL, CUSTOMER_FOR_PROJECT_ONE, true, true)

    createIssue(NO_PROJECT_AGENT)
    backdoor.usersAndGroups().deleteUser(NO_PROJECT_AGENT)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation2 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog2 = agentNavigation2.getInviteTeamDialog
    canAndDoInviteUser(inviteTeamDialog2, NO_PROJECT_AGENT_EMAIL, NO_PROJECT_AGENT_EMAIL)

    val newUser = "sample@testemail.pp"
    backdoor.usersAndGroups().addUser(newUser, newUser, newUser, newUser)
    backdoor.usersAndGroups().addUserToGroup(newUser, AGENT_USERS_GROUP_NAME);

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation3 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog3 = agentNavigation3.getInviteTeamDialog

    canAndDoInviteUser(inviteTeamDialog3, newUser, newUser)

    inactivateUser(newUser)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation4 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog4 = agentNavigation4.getInviteTeamDialog

    cannotInviteInactiveUser(inviteTeamDialog4, newUser, newUser, true, true)

    backdoor.usersAndGroups().deleteUser(newUser)
    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation5 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog5 = agentNavigation5.getInviteTeamDialog

    canAndDoInviteUser(inviteTeamDialog5, newUser, newUser)
    val newUser2 = "sample2@testemail.pp"
    backdoor.usersAndGroups().addUser(newUser2, newUser2, newUser2, newUser2)
    backdoor.usersAndGroups().addUserToGroup(newUser2, AGENT_USERS_GROUP_NAME);
    createIssue(newUser2)
    backdoor.usersAndGroups().deleteUser(newUser2)

    login(ADMIN, ADMIN, classOf[CustomersPaginationPage], projectOneKey)
    val agentNavigation6 = product().getPageBinder.bind(classOf[AgentNavigation])
    val inviteTeamDialog6 = agentNavigation6.getInviteTeamDialog

    cannotInviteInactiveUser(inviteTeamDialog6, newUser2, newUser2, true, false)
  }
}
