/*
 * Exercises the customer portal's participant REST endpoints end to end against a restored Service
 * Desk instance: email validation, adding and removing participants, and the autocomplete search.
 * The first test creates one request on the Kudos portal, stores its key in the shared issueKey
 * field, and runs a list of scenario methods in order through runWithStateReset, which restores
 * participant settings, the participant list and open access before each one. Scenarios switch the
 * acting user through each client's as call or the rest.executeAsUser wrapper, and make admin-only
 * changes through backdoor clients. The last two tests each create their own request and check the
 * exact error text returned when invitations are refused.
 */
package it.com.tormevex.servicedesk.rest

import java.util.{Arrays, Collections => JCollections, List => JList}

import io.atlassian.fugue.{Option => JiraOption}
import com.atlassian.jira.testkit.beans.UserDTO
import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest
import com.atlassian.servicedesk.webtest.client.{ParticipantSettingsClientScala, RequestParticipantsClient}
import com.atlassian.servicedesk.webtest.client.customerportal.{PortalParticipantClient, ServiceDeskWebClient}
import com.atlassian.servicedesk.webtest.client.jira.JiraUserClient
import com.atlassian.servicedesk.webtest.json.models.{JiraRestUpdateUserRequest, PickerServiceDeskUserValue}
import com.atlassian.servicedesk.webtest.json.models.participants._
import it.com.tormevex.servicedesk.{ServiceDeskTestMatcher, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME

import scala.collection.JavaConverters._

/**
 * JUnitRunner lets JUnit-based build tooling discover and run this ScalaTest FunSuite.
 */
@RunWith(classOf[JUnitRunner])
class PortalParticipantResourceTest extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with RestSupport
  with ServiceDeskWebClient
  with ServiceDeskTestMatcher
  with ABPLicenseEnabledData
  with ParticipantSettingsClientScala
  with JiraUserClient {

  /**
   * Two clients with separate logins: this one reads and sets the participant list, the next one
   * calls the portal participant endpoints. Switching the user on one does not switch it on the
   * other, so scenarios that read results back as a given user call as on both.
   */
  private val requestParticipantsClient = new RequestParticipantsClient(environmentData)
  private val portalParticipantClient = new PortalParticipantClient(environmentData)

  /**
   * Starts as null because of the underscore initializer and is assigned only by the first test.
   * Every helper and scenario reads it, so running them before that assignment would send a null
   * key.
   */
  var issueKey: String = _
  /**
   * Address with no account at the start of the run. testPublicSignupParticipantIsSignedUp first
   * asserts it has no account and then signs it up, so that scenario has to stay after every
   * scenario that treats this address as unknown.
   */
  val unknownEmail = "nobodyemail@example.com"

  /**
   * Field values for creating a request of the Kudos request type, with custom fields keyed as
   * customfield_ plus the field id. The error-message test adds a reporter entry on top of this
   * map.
   */
  val requestParams = Map[String, String](
    s"customfield_$NOMINEE_FIELD_ID" -> WALDO,
    s"customfield_$GIFTS_FIELD_ID" -> "10000",
    "summary" -> "test validating participants"
  )

  // Runs before each test: as ADMIN it runs the named async upgrade task, then adds RONALD and
  // WALDO to the Kudos customers role so both can act as portal customers.
  before {
    backdoor.asyncUpgradeTaskClient.as(ADMIN)
    backdoor.asyncUpgradeTaskClient.runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskAddParticipantFieldToScreens")
    backdoor.projectRole.addActors(KUDOS_KEY, CUSTOMERS_ROLE_NAME, null, Array(RONALD, WALDO))
  }

  // Helpers

  private def runWithStateReset(tests: List[() => Unit]): Unit = {
    // Runs every scenario against the same request, in list order. Before each one it turns manage
    // and autocomplete back on, empties the participant list as admin and disables open access on
    // both projects, so a scenario that turns a setting off or adds participants does not affect
    // the next. Renamed users, signup flags and newly created accounts are not reset here and
    // carry over.
    tests.foreach(test => {
      setParticipantSettingsAsAdmin(true, true)
      // Needs issueKey to be set already, since the empty list is written to that request.
      setRequestParticipantsAsAdmin(JCollections.emptyList())
      backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
      backdoor.signupBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)
      test()
    })
  }

  // Actions

  private def setParticipantSettingsAsAdmin(manageEnabled: Boolean, autocompleteEnabled: Boolean): Unit = {
    // Settings are always written as ADMIN. Scenarios expect a 400 from validate and add when
    // manage is off, and from search when autocomplete is off.
    backdoor.participantSettingsClient.as(ADMIN)
    backdoor.participantSettingsClient.setParticipantSettings(KUDOS_KEY, manageEnabled, autocompleteEnabled)
  }

  private def setRequestParticipantsAsAdmin(usernames: JList[String]): Unit = {
    // Leaves requestParticipantsClient logged in as admin, so a later read through it in the same
    // scenario runs as admin unless that scenario switches it.
    requestParticipantsClient.as("admin", JiraOption.some("admin"))
    requestParticipantsClient.setRequestParticipants(usernames, issueKey)
  }

  // Individual tests

  private def testHappyPathSearch(): Unit = {
    // The reporter validates three entries; with canInviteInvalid = false, only WALDO's known
    // email is expected to be valid.
    successfulSearchForWaldo(RONALD, canInviteInvalid = false)
  }

  private def testParticipantCanSearch(): Unit = {
    // PATRICIA is made a participant first. For her the unknown address is expected among the
    // valid entries, which is the canInviteInvalid = true branch.
    setRequestParticipantsAsAdmin(List(PATRICIA).asJava)
    successfulSearchForWaldo(PATRICIA, canInviteInvalid = true)
  }

  private def testNoPermissionToSearch(): Unit = {
    // Saves the client's login so it can be put back at the end, because this scenario swaps users
    // on a client that later scenarios share.
    val currentUser = portalParticipantClient.getAsUser
    val currentPassword = portalParticipantClient.getWithPassword

    // Neither dilbert nor WALDO is the reporter or a participant after the reset, so both are
    // expected to get 400 from validation.
    portalParticipantClient.as("dilbert", JiraOption.some("dilbert"))
    portalParticipantClient.validateParticipantsEmailsExpectingError(List(WALDO_EMAIL).asJava, issueKey, 400)

    portalParticipantClient.as(WALDO, JiraOption.some(WALDO))
    portalParticipantClient.validateParticipantsEmailsExpectingError(List(WALDO_EMAIL).asJava, issueKey, 400)

    // getOrNull hands back null if no user had been set, restoring that state as well.
    portalParticipantClient.as(currentUser.getOrNull, currentPassword)
  }

  /**
   * Sends WALDO's email, the unknown address and WALDO's bare username in a single call, then
   * checks which list each entry lands in for the given caller.
   */
  private def successfulSearchForWaldo(runAsUser: String, canInviteInvalid: Boolean): Unit = {
    // The expected display name falls back to the email itself when name is None, which is the
    // case for the address with no account. The avatar URL only needs to end with the customer
    // avatar path.
    def assertResult(res: ValidatedParticipantResponse, email: String, name: Option[String]): Unit = {
      res.getDisplayName.get should be(name.getOrElse(email))
      res.getEmailAddress should be(email)
      res.getAvatarUrl.get() should endWith("rest/servicedesk/1/servicedesk/customer/avatar/10122?size=small")
    }

    portalParticipantClient.as(runAsUser)
    val response = portalParticipantClient.validateParticipantEmails(Arrays.asList(WALDO_EMAIL, unknownEmail, WALDO), issueKey)
    // Right holds the validation result and Left an error response, so isRight is asserted first
    // and the test fails on that assertion rather than inside right.get.
    response.isRight should be(true)
    val validated = response.right.get
    if (canInviteInvalid) {
      validated.getInvalidParticipants.asScala.map(_.getEmailAddress).toList should be(List(WALDO))
      // Sorting by address fixes the order, so the head and the second element can be checked
      // without relying on server order. The expected list is written in that sorted order.
      val validEmails = validated.getValidParticipants.asScala.sortBy(res => res.getEmailAddress).toList
      validEmails.map(_.getEmailAddress) should be(List(unknownEmail, WALDO_EMAIL))
      assertResult(validEmails.head, email = unknownEmail, None)
      assertResult(validEmails(1), email = WALDO_EMAIL, Some(WALDO_FULL_NAME))
    } else {
      // Compared as a set because the order of invalid entries is not fixed; only the first valid
      // entry is checked, expected to be WALDO's email.
      validated.getInvalidParticipants.asScala.map(_.getEmailAddress).toSet should be (Set(unknownEmail, WALDO))
      assertResult(validated.getValidParticipants.asScala.head, email = WALDO_EMAIL, Some(WALDO_FULL_NAME))
    }
  }

  /**
   * The call itself succeeds, but DILBERT's address is expected among the invalid entries and the
   * valid list is expected to be empty while open access is off.
   */
  private def testNonCustomerDoesNotValidate(): Unit = {
    portalParticipantClient.as(RONALD)
    val response = portalParticipantClient.validateParticipantEmails(Arrays.asList(DILBERT_EMAIL), issueKey)
    response.isRight should be(true)
    val r = response.right.get
    r.getInvalidParticipants.asScala.head.getEmailAddress should equal(DILBERT_EMAIL)
    r.getValidParticipants.asScala should be(empty)
  }

  private def testValidateFailsIfSettingIsOff(): Unit = {
    // Both settings are turned off before validating, so the 400 comes from the setting;
    // runWithStateReset turns them back on for the next scenario.
    rest.executeAsUser(RONALD, RONALD, () => {
      setParticipantSettingsAsAdmin(manageEnabled = false, autocompleteEnabled = false)
      portalParticipantClient.validateParticipantsEmailsExpectingError(
        Arrays.asList(WALDO_EMAIL),
        issueKey,
        400
      )
    })
  }

  private def testAddParticipantsHappyPath(): Unit = {
    rest.executeAsUser(RONALD, RONALD, () => {
      // The list was emptied by the reset, so exactly WALDO is expected, read back through the
      // admin-logged requestParticipantsClient.
      portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO), issueKey)
      requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList(WALDO))
    })
  }

  private def testAddParticipantsWithSameEmail(): Unit = {
    rest.executeAsUser(RONALD, RONALD, () => {
      updateUserAsAdmin(PATRICIA, new JiraRestUpdateUserRequest(PATRICIA, WALDO_EMAIL, PATRICIA_FULL_NAME))
    })
    portalParticipantClient.as(RONALD)

    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO, PATRICIA), issueKey)
    requestParticipantsClient.getRequestParticipants(issueKey).asScala should be(List(WALDO, PATRICIA))

    rest.executeAsUser(RONALD, RONALD, () => {
      updateUserAsAdmin(PATRICIA, new JiraRestUpdateUserRequest(PATRICIA, PATRICIA_EMAIL, PATRICIA_FULL_NAME))
    })
  }

  /**
   * Once WALDO has been added, WALDO can add ASHTON in turn. The list is sorted before comparing
   * so the result does not depend on server order.
   */
  private def testParticipantAddsOtherParticipants(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO), issueKey)
    requestParticipantsClient.as(RONALD)
    requestParticipantsClient.getRequestParticipants(issueKey).asScala should be(List(WALDO))

    portalParticipantClient.as(WALDO)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(ASHTON), issueKey)
    requestParticipantsClient.as(WALDO)
    requestParticipantsClient.getRequestParticipants(issueKey).asScala.sorted should be(List(ASHTON, WALDO))
  }

  /**
   * With both settings off the add fails with 400, and the list is still empty afterwards, so
   * nothing from the rejected call was stored.
   */
  private def testAddFailsIfSettingIsDisabled(): Unit = {
    rest.executeAsUser(RONALD, RONALD, () => setParticipantSettingsAsAdmin(false, false))
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(WALDO), issueKey, 400)
    requestParticipantsClient.as(RONALD)
    requestParticipantsClient.getRequestParticipants(issueKey).asScala should be(Nil)
  }

  /**
   * After the reset WALDO is a customer but not a participant, so adding is expected to be
   * refused.
   */
  private def testNonParticipantCannotAdd(): Unit = {
    portalParticipantClient.as(WALDO)
    portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(ASHTON), issueKey, 400)
  }

  /**
   * RONALD is expected to get 400 when adding BRAD, since BRAD is not a customer of the project.
   */
  private def testAddingNonCustomerFails(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(BRAD), issueKey, 400)
  }

  /**
   * Renames WALDO's account to new-waldo and adds it under the new name. After the account is
   * renamed back, the list reports WALDO, so the stored participant follows the account rather
   * than the name used to add it.
   */
  private def testAddingRenamedParticipants(): Unit = {
    val newUserName = "new-waldo"
    val newDisplayName = "A new Waldo!"
    rest.executeAsUser(RONALD, RONALD, () => updateUserAsAdmin(WALDO, new JiraRestUpdateUserRequest(newUserName, WALDO_EMAIL, newDisplayName)))
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(newUserName), issueKey)
    requestParticipantsClient.as(RONALD)
    requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList(newUserName))
    rest.executeAsUser(RONALD, RONALD, () => {
      updateUserAsAdmin(WALDO, new JiraRestUpdateUserRequest(WALDO, WALDO_EMAIL, WALDO_FULL_NAME))
      requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList(WALDO))
    })
  }

  /**
   * updateUserByKey always runs as ADMIN, even when the caller is already inside a RONALD
   * executeAsUser block.
   */
  private def updateUserAsAdmin(userKey: String, updateRequest: JiraRestUpdateUserRequest): Unit = {
    rest.executeAsUser(ADMIN, ADMIN, () => updateUserByKey(userKey, updateRequest))
  }

  /**
   * The reporter can remove a participant they added, which leaves the list empty.
   */
  private def testRemoveParticipantAsReporter(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO), issueKey)
    portalParticipantClient.removeParticipantsOnPortal(WALDO, issueKey)
    requestParticipantsClient.as(RONALD)
    requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList())
  }

  /**
   * A participant can remove another participant and then themselves. requestParticipantsClient
   * stays logged in as WALDO, who can still read the now empty list.
   */
  private def testRemoveParticipantAsParticipant(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO, ASHTON), issueKey)
    portalParticipantClient.as(WALDO)
    portalParticipantClient.removeParticipantsOnPortal(ASHTON, issueKey)

    requestParticipantsClient.as(WALDO)
    requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList(WALDO))

    portalParticipantClient.removeParticipantsOnPortal(WALDO, issueKey)
    requestParticipantsClient.getRequestParticipants(issueKey) should be(Arrays.asList())
  }

  /**
   * Turns the CUSTOMER_ORG_GROUP_PARTICIPANTS site feature off for this scenario and resets it at
   * the end, because runWithStateReset does not touch feature flags.
   */
  private def testRemoveParticipantFailsIfSettingIsDisabled(): Unit = {
    backdoor.darkFeatures.disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO, ASHTON), issueKey)
    // Participants are added while the settings are still on; only the removal runs after they are
    // turned off, and it is expected to fail with 400.
    rest.executeAsUser(RONALD, RONALD, () => setParticipantSettingsAsAdmin(false, false))
    portalParticipantClient.removeParticipantsOnPortalExpectingError(WALDO, issueKey, 400)
    backdoor.darkFeatures.resetForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS)
  }

  /**
   * ASHTON is a participant but WALDO is not, so WALDO's removal of ASHTON is expected to be
   * refused.
   */
  private def testNonParticipantCannotRemove(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(ASHTON), issueKey)
    portalParticipantClient.as(WALDO)
    portalParticipantClient.removeParticipantsOnPortalExpectingError(ASHTON, issueKey, 400)
  }

  /**
   * Removing WALDO, who is not a participant after the reset, succeeds, while removing the name
   * abcd is expected to fail with 400.
   */
  private def testParticipantDoesntExist(): Unit = {
    portalParticipantClient.as(RONALD)
    portalParticipantClient.removeParticipantsOnPortal(WALDO, issueKey)
    portalParticipantClient.removeParticipantsOnPortalExpectingError("abcd", issueKey, 400)
  }

  /**
   * assertAllUsersFound also checks the count, so the query admin must return exactly these two
   * users.
   */
  private def testAutocompleteHappyPath(): Unit = {
    portalParticipantClient.as(RONALD)
    val responseEither = portalParticipantClient.searchForParticipants(issueKey, "admin")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(ADMIN_USER, ASHTON_USER), responseEither.right.get)
    rest.executeAsUser(RONALD, RONALD, () => {})
  }

  private def testAutocompleteFailsIfSettingIsOff(): Unit = {
    // Only autocomplete is off here and manage stays on, so the 400 is tied to the autocomplete
    // setting.
    setParticipantSettingsAsAdmin(manageEnabled = true, autocompleteEnabled = false)
    portalParticipantClient.as(RONALD)
    portalParticipantClient.searchForParticipantsExpectingError(issueKey, "admin", 400)
  }

  /**
   * While open access is off, the query d returns only WALDO. With open access on, DILBERT is
   * returned as well, so the set of searchable users depends on that setting.
   */
  private def testAutocompleteDoesNotShowNonCustomers(): Unit = {
    portalParticipantClient.as(RONALD)

    var responseEither = portalParticipantClient.searchForParticipants(issueKey, "d")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER), responseEither.right.get)

    backdoor.signupBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)

    responseEither = portalParticipantClient.searchForParticipants(issueKey, "d")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER, DILBERT_USER), responseEither.right.get)

    backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
  }

  /**
   * DILBERT is neither reporter nor participant, so searching is expected to be refused.
   */
  private def testAutocompleteNonParticipantCannotSearch(): Unit = {
    portalParticipantClient.as(DILBERT)
    portalParticipantClient.searchForParticipantsExpectingError(issueKey, "admin", 400)
  }

  /**
   * WALDO has to be made a participant before WALDO is allowed to search.
   */
  private def testAutocompleteParticipantCanSearch(): Unit = {
    setRequestParticipantsAsAdmin(List(WALDO).asJava)

    portalParticipantClient.as(WALDO)
    val response = portalParticipantClient.searchForParticipants(issueKey, "a")
    response.isRight should be(true)
    assertAllUsersFound(List(ADMIN_USER, ASHTON_USER), response.right.get)
  }

  /**
   * Both a partial address prefix and a full address are expected to match a single user.
   */
  private def testAutocompleteSearchByEmailAddress(): Unit = {
    portalParticipantClient.as(RONALD)
    var responseEither = portalParticipantClient.searchForParticipants(issueKey, "patricia@exa")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(PATRICIA_USER), responseEither.right.get)

    responseEither = portalParticipantClient.searchForParticipants(issueKey, "waldo@example.com")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER), responseEither.right.get)
  }

  /**
   * Lower-case, upper-case and full-name queries are each expected to return only WALDO.
   */
  private def testAutocompleteIgnoresCase(): Unit = {
    portalParticipantClient.as(RONALD)

    var responseEither = portalParticipantClient.searchForParticipants(issueKey, "waldo")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER), responseEither.right.get)

    responseEither = portalParticipantClient.searchForParticipants(issueKey, "WALDO see")
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER), responseEither.right.get)

    responseEither = portalParticipantClient.searchForParticipants(issueKey, WALDO_FULL_NAME)
    responseEither.isRight should be(true)
    assertAllUsersFound(List(WALDO_USER), responseEither.right.get)
  }

  private def testSuccessfulValidateNewUserForSignup(): Unit = {
    // Validates the unknown address as runAs and expects it to come back valid, with display name,
    // email and username all equal to the address itself.
    def validateNew(runAs: String): Unit = {
      portalParticipantClient.as(runAs)
      val responseEither = portalParticipantClient.validateParticipantEmails(Arrays.asList(unknownEmail), issueKey)
      responseEither.isRight should be(true)
      val validatedResponse = responseEither.right.get

      // The 'empty symbol matcher asks the Java list for isEmpty.
      validatedResponse.getInvalidParticipants should be('empty)
      // headOption.value fails the test with a readable message if no valid entry came back.
      val newUser = validatedResponse.getValidParticipants.asScala.headOption.value

      newUser.getDisplayName.get should be(unknownEmail)
      newUser.getEmailAddress should be(unknownEmail)
      newUser.getUsername.get should be(unknownEmail)
      newUser.getAvatarUrl.get() should endWith("rest/servicedesk/1/servicedesk/customer/avatar/10122?size=small")
    }

    // With global signup, public signup and open access all off, RONALD's validation of a fresh
    // address is expected to put it in the invalid list; PATRICIA then runs validateNew under the
    // same settings.
    backdoor.signupBackdoorClient.disableGlobalSignup()
    backdoor.signupBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)

    portalParticipantClient.as(RONALD)

    val responseEither3 = portalParticipantClient.validateParticipantEmails(Arrays.asList("you-are-not-allowed-without-signup-on-as-customer@example.com"), issueKey)
    responseEither3.isRight should be(true)
    val response3 = responseEither3.right.get

    response3.getInvalidParticipants.asScala.headOption.value.getEmailAddress should equal("you-are-not-allowed-without-signup-on-as-customer@example.com")
    response3.getValidParticipants should be(Arrays.asList())

    validateNew(PATRICIA)
  }

  private def testPublicSignupParticipantIsSignedUp(): Unit = {
    // Asserts the address has no account, adds it together with WALDO, checks both are in the
    // list, then checks that an account now exists for it.
    def signupNew(runAs: String, email: String): Unit = {
      backdoor.usersAndGroups.userExists(email) should be(false)

      portalParticipantClient.as(runAs)
      requestParticipantsClient.as(runAs)
      portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO, email), issueKey)
      requestParticipantsClient.getRequestParticipants(issueKey).asScala should (contain(WALDO) and contain(email))

      backdoor.usersAndGroups.userExists(email) should be(true)
    }

    // With public signup on, the reporter's add creates the account. After signup is turned off,
    // PATRICIA is still expected to create one for a second address.
    backdoor.signupBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)
    signupNew(RONALD, unknownEmail)

    backdoor.signupBackdoorClient.disableGlobalSignup()
    backdoor.signupBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)

    backdoor.usersAndGroups.userExists("you-are-not-allowed-without-signup@example.com") should be(false)

    portalParticipantClient.as(PATRICIA)
    requestParticipantsClient.as(PATRICIA)

    signupNew(PATRICIA, s"another-${unknownEmail}")

    val externalUserEmail = s"$EXTERNAL_USER@example.com"

    // EXTERNAL_USER already has an account but is not yet in the Kudos customer role.
    backdoor.usersAndGroups.userExists(EXTERNAL_USER) should be(true)

    val customerRole = backdoor.projectRole.get(KUDOS_KEY, CUSTOMER_ROLE_NAME)
    val customerActors = customerRole.actors.asScala.toList
    customerActors.exists(_.name == EXTERNAL_USER) should be(false)

    portalParticipantClient.as(PATRICIA)
    requestParticipantsClient.as(PATRICIA)

    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO, externalUserEmail), issueKey)
    // Adding EXTERNAL_USER by email stores the username in the list, and the following checks show
    // that the add also put the user into the customer role.
    requestParticipantsClient.getRequestParticipants(issueKey).asScala should (contain(WALDO) and contain(EXTERNAL_USER))

    val customerRole2 = backdoor.projectRole.get(KUDOS_KEY, CUSTOMER_ROLE_NAME)
    val customerActors2 = customerRole2.actors.asScala.toList
    customerActors2.exists(_.name == EXTERNAL_USER) should be(true)
  }

  /**
   * Checks the sizes first, then looks up each expected user by email and compares id, display
   * name and email. An extra or missing entry therefore fails either on the count or on the
   * lookup.
   */
  private def assertAllUsersFound(expectedUsers: List[TestUser], response: JList[PickerServiceDeskUserValue]) = {
    expectedUsers.length should be(response.size)

    for (user <- expectedUsers) {
      val maybeUser = response.asScala.find(_.getEmailAddress == user.email)

      // Option.fold takes its empty branch by name, so fail runs only when no matching email was
      // found.
      maybeUser.fold(fail(s"Could not find expected user by email address '${user.email}' in response: [${response.asScala.mkString(", ")}]"))(userResponse => {
        userResponse.getId should be(user.username)
        userResponse.getDisplayName should be(user.displayName)
        userResponse.getEmailAddress should be(user.email)
      })
    }
  }

  //Tests

  test("Test portal participants resource") {
    // The only assignment of the shared key; every scenario in the list works on this one request.
    issueKey = createRequest(RONALD, KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, requestParams)

    // Order matters: the signup scenarios come last because they create accounts and change signup
    // flags that runWithStateReset does not restore.
    val tests: List[() => Unit] = List(
      testHappyPathSearch,
      testNonCustomerDoesNotValidate,
      testValidateFailsIfSettingIsOff,
      testParticipantCanSearch,
      testNoPermissionToSearch,
      testAddParticipantsHappyPath,
      testParticipantAddsOtherParticipants,
      testAddFailsIfSettingIsDisabled,
      testNonParticipantCannotAdd,
      testAddingNonCustomerFails,
      testAddingRenamedParticipants,
      testRemoveParticipantAsReporter,
      testRemoveParticipantAsParticipant,
      testRemoveParticipantFailsIfSettingIsDisabled,
      testNonParticipantCannotRemove,
      testParticipantDoesntExist,
      testAutocompleteHappyPath,
      testAutocompleteFailsIfSettingIsOff,
      testAutocompleteDoesNotShowNonCustomers,
      testAutocompleteNonParticipantCannotSearch,
      testAutocompleteParticipantCanSearch,
      testAutocompleteSearchByEmailAddress,
      testAutocompleteIgnoresCase,
      testSuccessfulValidateNewUserForSignup,
      testPublicSignupParticipantIsSignedUp
    )
    runWithStateReset(tests)
  }

  test("Participants validate error message") {
    // A local key that shadows the field, so this test never touches the request used by the
    // scenario list.
    val issueKey = createRequest(RONALD, KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, requestParams)
    rest.asAdmin()
    backdoor.signupBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
    val newCustomer = "new-customer@example.com"
    // Creating a request with this address as reporter and then deleting the account leaves an
    // address whose account is gone. Adding it is expected to fail with the generic message.
    createRequest(ADMIN, KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, requestParams + ("reporter" -> newCustomer))

    backdoor.usersAndGroups.deleteUser(newCustomer)

    portalParticipantClient.as(ADMIN)
    val error = portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(newCustomer), issueKey, 400)
    // The form-level error is the one with an empty field; .value fails the test if it is absent.
    val errorMessage : String = error.getErrors.asScala.find(_.getField.isEmpty).value.getErrorMessage
    errorMessage should be (s"Sorry, but the following usernames could not be added as participant to this request: $newCustomer")
  }

  test("Participants signup error message on invite") {
    val issueKey = createRequest(RONALD, KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, requestParams)
    rest.asAdmin()
    backdoor.signupBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.signupBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
    val user1 = backdoor.usersAndGroups.getUserByName(BRAD)
    // Rebuilds BRAD's user with false as the first constructor argument, so the later messages are
    // expected to list BRAD's address as an inactive account.
    backdoor.usersAndGroups.updateUser(new UserDTO(false, user1.getDirectoryId, user1.getDisplayName, user1.getEmail, user1.getKey, user1.getName, user1.getUsername, null))

    // Signup is opened on the ONE project so the request below creates an account for testEmail;
    // that account and WALDO's are then deleted.
    backdoor.signupBackdoorClient.enablePublicSignUp(ONE_PROJECT_ID)
    backdoor.signupBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
    backdoor.signupBackdoorClient.enableGlobalSignup()

    val testEmail = "try@example.com"
    createRequest(ADMIN, ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID,
      Map("summary" -> "Summary of something", "description" -> "not really important", "reporter" -> testEmail))
    createRequest(WALDO, KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, requestParams)

    backdoor.usersAndGroups.deleteUser(testEmail)
    backdoor.usersAndGroups.deleteUser(WALDO)

    portalParticipantClient.as(ADMIN)
    // Of the three addresses, only BRAD's is expected in the admin's list. The admin message also
    // carries a link to the user browser.
    val adminError = portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(BRAD_EMAIL, testEmail, WALDO_EMAIL), issueKey, 400)
    val adminErrorMessage : String = adminError.getErrors.asScala.find(_.getField.isEmpty).value.getErrorMessage
    adminErrorMessage should startWith ("We can't invite the following people to the Service Desk:")
    adminErrorMessage should include ("They may have an inactive or deleted account on this instance. ")
    adminErrorMessage should endWith (">Restore or reactivate their accounts or view more details in user management</a>.")
    adminErrorMessage should include (
      s"""<br>
         |<ul>
         | <li>$BRAD_EMAIL</li>
         |</ul>
         |<br>""".stripMargin)
    adminErrorMessage should include ("<a href=\"")
    adminErrorMessage should include ("/secure/admin/user/UserBrowser.jspa")

    // testEmail alone is still refused, while WALDO's email alone is accepted and stored as the
    // email string.
    portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(testEmail), issueKey, 400)
    portalParticipantClient.addParticipantsOnPortal(Arrays.asList(WALDO_EMAIL), issueKey)
    requestParticipantsClient.as(ADMIN)
    requestParticipantsClient.getRequestParticipants(issueKey) should be (Arrays.asList(WALDO_EMAIL))

    portalParticipantClient.as(PATRICIA)
    // PATRICIA gets the same list of addresses, but as plain advice text with no link.
    val agentError = portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(BRAD_EMAIL, testEmail, WALDO_EMAIL), issueKey, 400)
    val agentErrorMessage : String = agentError.getErrors.asScala.find(_.getField.isEmpty).value.getErrorMessage
    agentErrorMessage should be (
      s"""We can't invite the following people to the Service Desk:
         |<br>
         |<ul>
         | <li>$BRAD_EMAIL</li>
         |</ul>
         |<br>
         |They may have an inactive or deleted account on this instance. Ask your JIRA administrator to restore or reactivate their accounts or view more details in user management.""".stripMargin)

    portalParticipantClient.as(RONALD)
    // RONALD is expected to get only the permission message while the Kudos settings are still
    // unchanged.
    val customerErrorNoPerm = portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(BRAD_EMAIL, testEmail, WALDO_EMAIL), issueKey, 400)
    val customerErrorMessageNoPerm : String = customerErrorNoPerm.getErrors.asScala.find(_.getField.isEmpty).value.getErrorMessage
    customerErrorMessageNoPerm should be ("You do not have permission to add participants to this request")

    rest.asAdmin()
    // Turns manage, open access and public signup on and autocomplete off for Kudos, after which
    // RONALD gets the generic message listing BRAD's address.
    val request = new RequestSecuritySettingsRequest()
    request.setManageEnabled(true)
    request.setAutocompleteEnabled(false)
    request.setServiceDeskOpenAccess(true)
    request.setServiceDeskPublicSignup(true)
    backdoor.requestSecuritySettingsBackdoorClient.asUser(ADMIN).updateRequestSecuritySettings(KUDOS_KEY, request)

    backdoor.signupBackdoorClient.enableGlobalSignup()
    portalParticipantClient.as(RONALD)
    val customerError = portalParticipantClient.addParticipantsOnPortalExpectingError(Arrays.asList(BRAD_EMAIL, testEmail, WALDO_EMAIL), issueKey, 400)
    val customerErrorMessage : String = customerError.getErrors.asScala.find(_.getField.isEmpty).value.getErrorMessage
    customerErrorMessage should be (s"Sorry, but the following usernames could not be added as participant to this request: $BRAD_EMAIL")

    requestParticipantsClient.as(ADMIN)
    // The rejected mixed call added nothing, and WALDO's email appears only once.
    requestParticipantsClient.getRequestParticipants(issueKey) should be (Arrays.asList(WALDO_EMAIL))

  }

}
