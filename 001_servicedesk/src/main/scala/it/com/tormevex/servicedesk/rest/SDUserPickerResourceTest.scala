/*
 * Integration tests for the service desk user picker REST endpoints, run against a live instance
 * through SDUserPickerClient while the backdoor client sets up users, groups, project roles and
 * issues. A before block runs ahead of every test and creates three sets of sample users with
 * different group memberships, so that search results can be told apart by their prefixes. Each
 * test first chooses which account the REST and picker clients use. It then checks the count,
 * flags or HTTP status of the search results. Search is by project or across all projects, with
 * flags that include inactive users and enable email matching.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.beans.UserDTO
import com.atlassian.servicedesk.webtest.client.SDUserPickerClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import org.apache.commons.lang.StringUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

/**
 * The JUnit runner lets JUnit-based build tooling discover and run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class SDUserPickerResourceTest extends ServiceDeskFunSuite
with RestSupport
with ServiceDeskTestMatcher with BasicTestSetup with ServiceDeskTestUtil {
  // constants
  val newAgents = List("sample11", "sample12", "sample13")
  /**
   * Customers are created but are never put in the agent group, so a "sample" search by project
   * must never return a sample2x name.
   */
  val newCustomers = List("sample21", "sample22")
  /**
   * The odlaw users end up in JIRA_USERS_GROUP_NAME and outside the agent group, which sets them
   * apart from newAgents in the project-admin search.
   */
  val newOdlaws = List("sample31", "sample32")
  val BULK_CHANGE = 33

  val sdUserPickerClient = new SDUserPickerClient(environmentData)

  // Runs before each test, so the sample users are in place in every test, whatever account a test
  // switches to afterwards.
  before {
    rest.as(ADMIN)
    sdUserPickerClient.asAdmin()
    // create a set of users under different groups
    newAgents.foreach(a => {
      addUserThenAssignToGroup(a, AGENT_USERS_GROUP_NAME)
    })
    newCustomers.foreach(a => {
      backdoor.usersAndGroups.addUser(a)
      // The removal comes after addUser, so it acts on whatever group the new account already
      // holds.
      backdoor.usersAndGroups.removeUserFromGroup(a, JIRA_USERS_GROUP_NAME)
    })

    newOdlaws.foreach(c => {
      addUserThenAssignToGroup(c, JIRA_USERS_GROUP_NAME)
      backdoor.usersAndGroups.removeUserFromGroup(c, AGENT_USERS_GROUP_NAME)
    })
  }

  test("Jira Admin should only receive existing agents in search results when license limit is reached") {
    // setup test data to have a full set of agents
    val extraAgents = List("extraAgent8th", "extraAgent9th")
    // This single extra agent is what changes the later search result, so it is held back until
    // after the first search.
    val finalAgent = "extraAgent10th"
    val extraUsers = List("extraUser1st", "extraUser2nd")
    extraAgents.foreach(a => addUserThenAssignToGroup(a, AGENT_USERS_GROUP_NAME))
    extraUsers.foreach(a => addUserThenAssignToGroup(a, JIRA_USERS_GROUP_NAME))

    // search for these users as admin
    rest.as(ADMIN)
    sdUserPickerClient.asAdmin()
    // Before the final agent is added, both extraUser accounts match, and the count is 2.
    val initTotalUsers = sdUserPickerClient.searchUsersByProject("extraUser", projectOneKey, false)
    initTotalUsers.asScala.length should be(2)

    // now reach license limit and repeat search
    addUserThenAssignToGroup(finalAgent, AGENT_USERS_GROUP_NAME)
    val laterTotalUsers = sdUserPickerClient.searchUsersByProject("extraUser", projectOneKey, false)
    // With the same query and project, adding one agent drops the result from 2 to 0, which is the
    // limit behaviour this test relies on.
    laterTotalUsers.asScala.length should be(0)
  }

  test("Search user in all project") {
    rest.as(ADMIN)
    sdUserPickerClient.asAdmin()
    // find user with display name

    val results = sdUserPickerClient.searchUsers("p1cu", false, true)
    results.asScala.length should be(1)
    val searchResultUser = results.asScala.headOption.value

    searchResultUser.getDisplayName should be(CUSTOMER_FOR_PROJECT_ONE)
    searchResultUser.getActive should be(true)
    searchResultUser.getExternallyDeleted should be(false)

    // updated user, marked inactive
    val customerUser = backdoor.usersAndGroups.getUserByName(CUSTOMER_FOR_PROJECT_ONE)
    // Every field except the first is copied from the fetched user, so the only change is the
    // active flag, which becomes false.
    backdoor.usersAndGroups.updateUser(new UserDTO(
      false,
      customerUser.getDirectoryId,
      customerUser.getDisplayName,
      customerUser.getEmail,
      customerUser.getKey,
      customerUser.getName,
      customerUser.getUsername,
      null
    ))

    // inactive user should be excluded from the default search
    sdUserPickerClient.searchUsers("p1cu", false, true).asScala should be(List.empty)

    // inactive user is found when inactive users are included
    val inactiveUser = sdUserPickerClient.searchUsers("p1cu", true, true).asScala.headOption.value

    inactiveUser.getDisplayName should be(CUSTOMER_FOR_PROJECT_ONE)
    inactiveUser.getActive should be(false)
    inactiveUser.getExternallyDeleted should be(false)

    // find by email
    sdUserPickerClient.searchUsers(ADMIN_FOR_PROJECT_ONE_EMAIL, false, true).asScala.headOption.value.getDisplayName should be(ADMIN_FOR_PROJECT_ONE)

    // email search disabled, nothing found
    sdUserPickerClient.searchUsers(ADMIN_FOR_PROJECT_ONE_EMAIL, false, false).asScala should be(List.empty)

    // externally deleted user
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId.toLong)
    val itHelpIssueTypeId: String = projectOneResponse.issueType(IT_HELP_ISSUE_TYPE_NAME).getId
    // Open access lets NO_PROJECT_AGENT raise an issue, so the user is still referenced by an
    // issue after the deletion that follows.
    val issueKey: String = createSimpleServiceDeskIssue(projectOneKey, itHelpIssueTypeId, NO_PROJECT_AGENT, "summary", "description")
    StringUtils.isBlank(issueKey).should(not).be(true)
    // Once the account is deleted, it can only be found with inactive users included, which is why
    // the next search passes true and turns email matching off.
    backdoor.usersAndGroups.deleteUser(NO_PROJECT_AGENT)

    val externallyDeletedUser = sdUserPickerClient.searchUsers(NO_PROJECT_AGENT, true, false).asScala.headOption.value
    // An externally deleted user comes back with " [X]" added to the name, keeps its email, is
    // inactive and has the externally-deleted flag set.
    externallyDeletedUser.getDisplayName should be(s"$NO_PROJECT_AGENT [X]")
    externallyDeletedUser.getEmailAddress should be(NO_PROJECT_AGENT_EMAIL)
    externallyDeletedUser.getActive should be(false)
    externallyDeletedUser.getExternallyDeleted should be(true)
  }

  test("Search as Jira Admin by project, will return SD agent who is not that project agent") {
    this.rest.as(ADMIN)
    this.sdUserPickerClient.asAdmin()

    val results = this.sdUserPickerClient.searchUsersByProject(NO_PROJECT_AGENT, projectOneKey, false)

    results.asScala.length should be(1)
    // The match must have the agent flag set, even though this user is not an agent of
    // projectOneKey.
    results.asScala.find(result => result.getAgent && result.getDisplayName == NO_PROJECT_AGENT).map(_.getDisplayName) should be(Some[String](NO_PROJECT_AGENT))
  }

  test("Search as project admin by project") {
    this.rest.as(ADMIN_FOR_PROJECT_ONE)
    this.sdUserPickerClient.as(ADMIN_FOR_PROJECT_ONE)

    val results = this.sdUserPickerClient.searchUsersByProject("sample", projectOneKey, false)

    // Of the seven "sample" users, only sample11 to sample13 come back: the customers and the
    // odlaws are both excluded.
    results.asScala.length should be(3)
    val patricia = results.asScala.filter(result => result.getAgent)
    patricia.length should be(3)
    val odlaw = results.asScala.filter(result => !result.getAgent)
    odlaw should be(List.empty)

    val sampleTwoUsers = results.asScala.filter(result => result.getDisplayName.startsWith("sample2"))
    sampleTwoUsers should be(List.empty)
  }

  test("Search as Anonymously will return UNAUTHORIZED error") {
    rest.as("anon")
    sdUserPickerClient.as("anon")

    // Searching with no logged-in user is expected to fail with 401 rather than return an empty
    // list.
    sdUserPickerClient.searchUsersByProjectErrorResult("sample", projectOneKey, false, 401)
  }

  test("Search as Jira User will return Bad request error") {
    this.rest.as(CUSTOMER_FOR_PROJECT_ONE)
    this.sdUserPickerClient.as(CUSTOMER_FOR_PROJECT_ONE)
    // The group is added after the clients switch user, so the 400 comes from the request made
    // with the customer's permissions.
    backdoor.usersAndGroups.addUserToGroup(CUSTOMER_FOR_PROJECT_ONE, JIRA_USERS_GROUP_NAME)
    this.sdUserPickerClient.searchUsersByProjectErrorResult("sample", projectOneKey, false, 400)
  }

  /**
    * Ensures that only users in agent roles who are also in the agent group are returned,
    * and plain project admins and customers are not.
    */
  test("getUsersWithBrowseAndEditPermissions post-ABP should return users with browse and edit permissions, and an agent license") {
    rest.asAdmin()
    sdUserPickerClient.asAdmin()

    // create users then put them in roles that should be considered "Agents"
    addAgentProjectAdmin("zagentadmin")
    addAgent("zagent")

    // add users to project roles that should not be considered "Agents"
    addProjectAdmin("zadmin")
    addCustomer("zcustomer")

    // The "z" prefix narrows the results to the four users made here, so the fixture users cannot
    // make the assertion fail.
    val users = sdUserPickerClient.getUsersWithBrowseAndEditPermissions(projectOneKey, "z")

    // Both sides are sorted, so the check holds whatever order the endpoint returns, and any extra
    // user makes it fail.
    users.asScala.map(_.getDisplayName).sorted should be(List("zagentadmin", "zagent").sorted)
  }

  private def addAgentProjectAdmin(name: String): Unit = {
    backdoor.usersAndGroups.addUser(name)
    // A null group list with one user name makes the user the only actor added to the admin role.
    backdoor.projectRole.addActors(projectOneKey, ADMIN_ROLE_NAME, null, Array(name))
    // The user joins the agent group after the role is assigned, and this group membership is what
    // separates zagentadmin from zadmin.
    backdoor.usersAndGroups.addUserToGroup(name, AGENT_USERS_GROUP_NAME)
  }

  private def addAgent(name: String): Unit = {
    backdoor.usersAndGroups.addUser(name)
    backdoor.projectRole.addActors(projectOneKey, SD_TEAM_ROLE_NAME, null, Array(name))
    backdoor.usersAndGroups.addUserToGroup(name, AGENT_USERS_GROUP_NAME)
  }

  private def addProjectAdmin(name: String): Unit = {
    backdoor.usersAndGroups.addUser(name)
    // The user gets the admin role without the agent group, so zadmin must be left out of the
    // agent results.
    backdoor.projectRole.addActors(projectOneKey, ADMIN_ROLE_NAME, null, Array(name))
  }

  private def addCustomer(name: String): Unit = {
    backdoor.usersAndGroups.addUser(name)
    // The user gets the customers role only, so zcustomer must not appear among the users with
    // browse and edit permissions.
    backdoor.projectRole.addActors(projectOneKey, SD_CUSTOMERS_ROLE_NAME, null, Array(name))
  }
}
