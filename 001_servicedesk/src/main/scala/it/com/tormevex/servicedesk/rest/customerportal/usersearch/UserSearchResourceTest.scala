/*
 * Integration tests for the customer portal user search REST endpoint. Each test sets project
 * one's portal access (open access, public sign-up) and, where needed, dark feature flags through
 * the backdoor. It then signs the search client in as a chosen user, runs an empty-query search
 * for one field, and checks which users come back. The fugue Either result is converted to Scala
 * and its right side is read directly, so an error response fails the test rather than yielding an
 * empty list. The after block restores the shared global permission and flags, so the tests can
 * run in any order.
 */
package it.com.tormevex.servicedesk.rest.customerportal.usersearch

import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import com.atlassian.servicedesk.webtest.client.customerportal.UserSearchClient
import io.atlassian.fugue.converters.ScalaConverters._
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import scala.collection.JavaConverters._

import it.com.tormevex.servicedesk.ServiceDeskTestMatcher

@RunWith(classOf[JUnitRunner])
class UserSearchResourceTest extends ServiceDeskFunSuite with RestSupport with OutgoingMailEnabled with BasicTestSetup with RequestTypeFieldClient with ServiceDeskTestMatcher {

  val NOMINEE_FIELD_NAME = "Nominee"
  /**
   * The custom field id and field config id sent as search parameters; the custom field tests pass
   * nomineeFieldConfigId wrapped in Some.
   */
  val nomineeFieldId = "customfield_10300"
  val nomineeFieldConfigId = "10400"

  /**
   * Each test calls as(...) on this shared client before searching, to choose which user the
   * search runs as.
   */
  private val userSearchClient: UserSearchClient = new UserSearchClient(environmentData)

  // Runs after every test, including those that never removed the permission. It resets both flags
  // to the site default rather than to a fixed on or off state.
  after {
    //revert changes to the global permission
    backdoor.permissions().addGlobalPermission(GlobalPermissionKey.GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(GlobalPermissionKey.USER_PICKER), SD_AGENT_GROUP)
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
  }

  // With open access the expected set includes NO_PROJECT_AGENT, who is absent from every
  // closed-access expectation below.
  test("Search all users in open access portal of a system field") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)

    userSearchClient.as(AGENT_FOR_PROJECT_ONE)
    val resultsEither = userSearchClient.getSearchQueryResults("", projectOneId, "reporter", io.atlassian.fugue.Option.none())

    //validate results
    {
      val list = resultsEither.toScala.right.value
      // The size check and allOf together pin the result to exactly these five ids, since allOf
      // alone would allow extra users.
      list should have size 5
      list.asScala.map(_.getId) should contain allOf(ADMIN, NO_PROJECT_AGENT, ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)
    }
  }

  /**
   * Shared body for the four dark feature combinations. Turning off both public sign-up and open
   * access makes the portal closed, so only four users are expected and NO_PROJECT_AGENT is left
   * out.
   */
  private def agentSearchClosedAccess(): Unit = {
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)

    userSearchClient.as(AGENT_FOR_PROJECT_ONE)
    val resultsEither = userSearchClient.getSearchQueryResults("", projectOneId, "reporter", io.atlassian.fugue.Option.none())

    //validate results
    {
      val list = resultsEither.toScala.right.value
      list should have size 4
      list.asScala.map(_.getId) should contain allOf(ADMIN, ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)
    }
  }

  // These four tests cover every on/off pairing of the two flags, and all of them must produce the
  // same four users.
  test("Agent can search a closed access portal, and only get customers back") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
    agentSearchClosedAccess()
  }

  test("Agent can search a closed access portal, and only get customers back, when permission search dark feature disabled") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
    agentSearchClosedAccess()
  }

  test("Agent can search a closed access portal, and only get customers back without customer orgs") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
    agentSearchClosedAccess()
  }

  test("Agent can search a closed access portal, and only get customers back, without customer orgs, when permission search dark feature disabled") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.USE_SEARCH_BY_PERMISSIONS)
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
    agentSearchClosedAccess()
  }

  test("Agent can still search for results when Browse User permission disabled") {
    // Looks up the permission id for the user picker key through the inverted translation map and
    // removes it from the agent group. The after block adds it back.
    backdoor.permissions().removeGlobalPermission(GlobalPermissionKey.GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(GlobalPermissionKey.USER_PICKER), SD_AGENT_GROUP)
    backdoor.signupBackdoorClient.disablePublicSignUp(projectOneId)
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)

    userSearchClient.as(AGENT_FOR_PROJECT_ONE);
    //verify results
    {
      val resultsEither = userSearchClient.getSearchQueryResults("", projectOneId, "reporter", io.atlassian.fugue.Option.none())
      val list = resultsEither.toScala.right.value
      list should have size 4
      list.asScala.map(_.getId) should contain allOf(ADMIN, ADMIN_FOR_PROJECT_ONE, AGENT_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)
    }
  }

  test("Agent can search for external user with a custom field on open access portal") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    rest.as(ADMIN_FOR_PROJECT_ONE)
    // The rest client is signed in as the project admin before the field setup, which includes
    // createFields.
    addNomineeFieldToGetItHelpRequestType()
    userSearchClient.as(AGENT_FOR_PROJECT_ONE)
    val allUserResult = userSearchClient.getSearchQueryResults("", projectOneId, nomineeFieldId, io.atlassian.fugue.Option.some(nomineeFieldConfigId.toString))
      .toScala.right.value

    // Display names are compared here against the user constants, and both sides are sorted so
    // that result order does not matter.
    allUserResult.asScala.map(_.getDisplayName).sorted should be(List(ADMIN, AGENT_FOR_PROJECT_ONE, NO_PROJECT_AGENT, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent cannot search for external user with a custom field on open access portal") {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    // Global sign-up is also disabled, on top of project open access, so that the portal counts as
    // closed.
    backdoor.signupBackdoorClient.disableGlobalSignup
    rest.as(ADMIN_FOR_PROJECT_ONE)
    addNomineeFieldToGetItHelpRequestType()
    userSearchClient.as(AGENT_FOR_PROJECT_ONE)
    val allUserResult = userSearchClient.getSearchQueryResults("", projectOneId, nomineeFieldId, io.atlassian.fugue.Option.some(nomineeFieldConfigId.toString))
      .toScala.right.value

    allUserResult.asScala.map(_.getDisplayName).sorted should be (List(ADMIN, AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if no fieldConfigId is provided return all results including external user") {
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    userSearchClient.as(ADMIN_FOR_PROJECT_ONE)
    // Searches as the project admin with the same field id as the agent tests and no config id.
    val internalUserSearchResult = userSearchClient.getSearchQueryResults("", projectOneId, nomineeFieldId, io.atlassian.fugue.Option.none())
      .toScala.right.value

    internalUserSearchResult.asScala.map(_.getDisplayName).sorted should be(List(ADMIN, AGENT_FOR_PROJECT_ONE, NO_PROJECT_AGENT, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if no fieldConfigId is provided return all results excluding external user") {
    backdoor.signupBackdoorClient.disableOpenAccess(projectOneId)
    backdoor.signupBackdoorClient.disableGlobalSignup
    userSearchClient.as(ADMIN_FOR_PROJECT_ONE)
    val internalUserSearchResult = userSearchClient.getSearchQueryResults("", projectOneId, nomineeFieldId, io.atlassian.fugue.Option.none())
      .toScala.right.value

    // Without open access or global sign-up, the expected list drops NO_PROJECT_AGENT, matching
    // the closed-access system field results.
    internalUserSearchResult.asScala.map(_.getDisplayName).sorted should be(List(ADMIN, AGENT_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE).sorted)
  }

  test("Agent can search with a custom field, and if an invalid fieldConfigId is provided, get no results as invalid") {
    userSearchClient.as(ADMIN_FOR_PROJECT_ONE)
    // Passes the field name instead of the id, together with a non-numeric config id. The call
    // still succeeds and returns an empty list on the right side, rather than a Left.
    val resultsEither = userSearchClient.getSearchQueryResults("", projectOneId, NOMINEE_FIELD_NAME, io.atlassian.fugue.Option.some("invalid"))

    //validate results
    {
      val list = resultsEither.toScala.right.value
      list.asScala should be ('empty)
    }
  }

  /**
    * Adds a nominee field to 'Get it help' request type and associates it with Project One project
    */
  private def addNomineeFieldToGetItHelpRequestType(): Unit = {
    // The screen name is built from the project key and must match the screen already present for
    // project one, or addFieldToScreen has no target.
    val projectOneScreenName = s"$projectOneKey: JIRA Service Desk Screen"
    backdoor.screens().addFieldToScreen(projectOneScreenName, NOMINEE_FIELD_NAME)
    backdoor.fieldConfiguration().associateCustomFieldWithProject(nomineeFieldId, PROJECT_ONE_NAME)
    // After the field is placed on the screen and tied to the project, it is added to the Get it
    // help request type.
    createFields(projectOneGetItHelpRequestTypeId, List(nomineeFieldId))
  }
}
