/*
 * Checks that the user picker's browse-and-edit permission lookup returns project admins and
 * agents but leaves out customers. The test logs in as admin, creates three users whose names
 * start with "z" in three project roles, then searches KUDOS with the prefix "z". Each helper
 * first adds the user to "jira-users" and then gives them one project role.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import com.atlassian.servicedesk.webtest.client.SDUserPickerClient
import com.atlassian.servicedesk.webtest.constants.TestConstants

class PreABPSDUserPickerResourceTest
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with SDUserPickerClient
    with EnabledKudosMigratedTestData
    with ServiceDeskDataRestore
    with TestConstants
    with ServiceDeskTestUtil {

  test("getUsersWithBrowseAndEditPermissions pre-ABP should return users with browse and edit permissions") {
    rest.asAdmin()
    addProjectAdmin("zadmin")
    addAgent("zagent")
    addCustomer("zcustomer")

    // All three new users match "z", so any exclusion comes from permissions.
    val results = getUsersWithBrowseAndEditPermissions("KUDOS", "z")

    // `foreach` on the right side skips its assertions on a Left, so this check is what fails the
    // test then.
    results.isRight should be(true)
    results.right.foreach(users => {
      // A count of exactly 2 with both names present means "zcustomer" was excluded.
      users.size should be(2)
      users.exists(_.displayName == "zadmin") should be(true)
      users.exists(_.displayName == "zagent") should be(true)
    })
  }

  private def addProjectAdmin(name: String): Unit = {
    addUserThenAssignToGroup(name, "jira-users")
    // The user is added to the admin role of the KUDOS project.
    backdoor.projectRole().addActors(KUDOS_KEY, ADMIN_ROLE_NAME, null, name)
  }

  private def addAgent(name: String): Unit = {
    addUserThenAssignToGroup(name, "jira-users")
    backdoor.projectRole().addActors(KUDOS_KEY, TEAM_ROLE_NAME, null, name)
  }

  private def addCustomer(name: String): Unit = {
    addUserThenAssignToGroup(name, "jira-users")
    backdoor.projectRole().addActors(KUDOS_KEY, CUSTOMERS_ROLE_NAME, null, name)
  }
}
