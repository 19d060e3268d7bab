/*
 * Integration tests for the customer portal user-search REST endpoint, checking which users come
 * back for an empty query. Each test sets portal access, signup, permission or feature-flag state
 * through the backdoor, picks a caller with rest.as, then calls getSearchQueryResults with the
 * query, project id, field id and an optional field config id. Custom-field tests first attach the
 * Nominee field as project admin and then search as agent. The after block restores shared global
 * state so each test starts from the same permissions and flag.
 */
package it.com.tormevex.servicedesk.rest.customerportal.usersearch

import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.jira.permission.GlobalPermissionKey.GLOBAL_PERMISSION_ID_TRANSLATION
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.client.customerportal.usersearch.UserSearchClient
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import it.com.tormevex.servicedesk.fixtures._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags._

@RunWith(classOf[JUnitRunner])
class UserSearchResourceTest
    extends ServiceDeskFunSuite
    with RestSupport
    with UserSearchClient
    with OutgoingMailEnabled
    with BasicTestSetup
    with TestConstants
    with RequestTypeFieldClient
    with ServiceDeskTestMatcher {

  /**
   * Display name of the custom field, used when adding it to the screen and in the invalid-config
   * test.
   */
  val NOMINEE_FIELD_NAME = "Nominee"
  /**
   * Field id passed both to the field association and request-type calls and as the searched
   * field.
   */
  val nomineeFieldId = "customfield_10300"
  val nomineeFieldConfigId = "10400"

  // Runs after every test: re-grants the user picker global permission to the agent group and
  // resets the feature flag, since some tests remove that permission or change the flag and the
  // change would otherwise leak into later tests.
  after {
    backdoor.permissions.addGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(GlobalPermissionKey.USER_PICKER), SD_AGENT_GROUP)
    backdoor.sdFeatureControl.resetSDFeatureFlagState(REMOVE_GLOBAL_PERMISSION_FROM_USER_PICKER)
  }

  test("Search all users in open access portal of a system field") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    rest.as(AGENT_FOR_PROJECT_ONE)

    // An empty query string asks for every matching user; None means no field config id is sent
    // for the system reporter field.
    val list = getSearchQueryResults("", projectOneId, "reporter", None)

    // With open access on, NO_PROJECT_AGENT is returned as well, giving five users.
    list should have size 5
    list.map(_.id) should contain allOf (
      ADMIN,
      NO_PROJECT_AGENT,
      ADMIN_FOR_PROJECT_ONE,
      AGENT_FOR_PROJECT_ONE,
      CUSTOMER_FOR_PROJECT_ONE
    )
  }

  test("Agent can search a closed access portal, and only get customers back, when dark feature enabled") {
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    rest.as(AGENT_FOR_PROJECT_ONE)

    val list = getSearchQueryResults("", projectOneId, "reporter", None)

    // Compared with the open-access test, turning off public signup and open access drops
    // NO_PROJECT_AGENT, leaving four.
    list should have size 4
    list.map(_.id) should contain allOf(
      ADMIN,
    ADMIN_FOR_PROJECT_ONE,
    AGENT_FOR_PROJECT_ONE,
    CUSTOMER_FOR_PROJECT_ONE
    )
  }

  test("Agent can still get results when Browse User permission disabled - REMOVE_GLOBAL_PERMISSION is off") {
    backdoor.sdFeatureControl.disableSDFeature(REMOVE_GLOBAL_PERMISSION_FROM_USER_PICKER)
    // The permission id is looked up by inverting the id-to-key translation map for the user
    // picker key.
    backdoor.permissions.removeGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(GlobalPermissionKey.USER_PICKER), SD_AGENT_GROUP)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    rest.as(AGENT_FOR_PROJECT_ONE)

    val list = getSearchQueryResults("", projectOneId, "reporter", None)

    // Removing the permission from the agent group still yields the same five users as the plain
    // open-access search.
    list should have size 5
  }

  test("Agent can still search for results when Browse User permission disabled - REMOVE_GLOBAL_PERMISSION feature flag is on") {
    backdoor.permissions.removeGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(GlobalPermissionKey.USER_PICKER), SD_AGENT_GROUP)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    rest.as(AGENT_FOR_PROJECT_ONE)

    val list = getSearchQueryResults("", projectOneId, "reporter", None)

    // Same four users as the closed-access test, although the agent group lost the user picker
    // permission.
    list should have size 4
    list.map(_.id) should contain allOf(
      ADMIN,
      ADMIN_FOR_PROJECT_ONE,
      AGENT_FOR_PROJECT_ONE,
      CUSTOMER_FOR_PROJECT_ONE
    )
  }

  test("Agent can search for external user with a custom field on open access portal") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    rest.as(ADMIN_FOR_PROJECT_ONE)
    // Needs project admin rights, so it runs before switching the caller to the agent.
    addNomineeFieldToGetItHelpRequestType()

    rest.as(AGENT_FOR_PROJECT_ONE)
    val allUserResult = getSearchQueryResults("", projectOneId, nomineeFieldId, Some(nomineeFieldConfigId.toString))
    // Both sides are sorted, so the result order does not affect the assertion.
    allUserResult.map(_.displayName).sorted should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, NO_PROJECT_AGENT, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)

  }

  test("Agent cannot search for external user with a custom field on open access portal") {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    // Global signup is turned off in addition to the project's open access.
    backdoor.signupBackdoorClient.disableGlobalSignup()
    rest.as(ADMIN_FOR_PROJECT_ONE)
    addNomineeFieldToGetItHelpRequestType()

    rest.as(AGENT_FOR_PROJECT_ONE)
    val allUserResult = getSearchQueryResults("", projectOneId, nomineeFieldId, Some(nomineeFieldConfigId.toString))
    allUserResult.map(_.displayName).sorted should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if no fieldConfigId is provided return all results including external user") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    rest.as(ADMIN_FOR_PROJECT_ONE)

    // No field config id is given, and the Nominee field is not attached first in this test.
    val internalUserSearchResult = getSearchQueryResults("", projectOneId, nomineeFieldId, None)
    internalUserSearchResult.map(_.displayName).sorted should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, NO_PROJECT_AGENT, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if no fieldConfigId is provided return all results excluding external user") {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    backdoor.signupBackdoorClient.disableGlobalSignup()
    rest.as(ADMIN_FOR_PROJECT_ONE)

    val internalUserSearchResult = getSearchQueryResults("", projectOneId, nomineeFieldId, None)
    internalUserSearchResult.map(_.displayName).sorted should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if an invalid fieldConfigId is provided, get no results as invalid") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    // Uses the field name instead of its id, plus a non-numeric config id, and expects an empty
    // list.
    val list = getSearchQueryResults("", projectOneId, NOMINEE_FIELD_NAME, Some("invalid"))
    list should be ('empty)
  }

  /**
   * Order matters: the field is put on the project screen, associated with the project, then added
   * to the Get IT Help request type.
   */
  private def addNomineeFieldToGetItHelpRequestType(): Unit = {
    val projectOneScreenName: String = s"JIRA Service Desk Screen for Project $projectOneKey"
    backdoor.screens.addFieldToScreen(projectOneScreenName, NOMINEE_FIELD_NAME)
    backdoor.fieldConfiguration.associateCustomFieldWithProject(nomineeFieldId, PROJECT_ONE_NAME)
    createFields(projectOneGetItHelpRequestTypeId, List(nomineeFieldId))

  }

}
