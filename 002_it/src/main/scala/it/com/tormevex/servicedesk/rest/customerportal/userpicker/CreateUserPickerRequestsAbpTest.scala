/*
 * Integration tests for creating customer portal requests under the licensed data set, covering
 * how the raise-on-behalf-of reporter and custom user picker values are checked against portal
 * customers. Each test chooses the acting user through form and switches the project's open access
 * or public sign-up through the backdoor client. It then calls inherited helpers that expect a
 * created request, field errors, or a given HTTP status. Access settings persist from one step to
 * the next within a test, so the order of the toggles decides each expected outcome.
 */
package it.com.tormevex.servicedesk.rest.customerportal.userpicker

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import javax.ws.rs.core.Response

class CreateUserPickerRequestsAbpTest
    extends CreateUserPickerRequestTestUtils with ABPLicenseEnabledData {

  // Runs after every test, so the feature flag force-disabled in the sign-up test cannot leak into
  // tests that run later.
  after {
    // reset the agent invite customers feature flag
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.AGENT_INVITE_CUSTOMERS)
  }

  abpTest(
    "Raise On Behalf of, fails validation for incorrect values"
  ) {
    // Patricia acts for every check below; an empty reporter, an unknown username and no reporter
    // at all are each expected to produce field errors.
    form.asPatricia()

    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("")
    )

    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("blahblah")
    )

    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      None
    )

    backdoor.abpBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID);

    // but this one should fail, since it is not in portal (and portal is not open)
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("phb")
    )
  }

  abpTest(
    "When Raise On Behalf Of field is a valid user, issue created"
  ) {
    form.asPatricia()

    // Ashton succeeds before this test touches open access, whereas phb is only submitted once
    // open access has been enabled.
    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("ashton")
    )

    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID);
    // now everybody should be a customer
    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("phb")
    )

    // As Ronald, None means no on-behalf-of reporter is sent, which is expected to succeed.
    form.asRonald()
    // all customers can create requests for only themselves
    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      None
    )
  }

  abpTest(
    "External Customer can not can not Raise On Behalf Of other user"
  ) {
    backdoor.abpBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID);

    form.asRonald()
    // A forbidden status, not field errors, is expected here, so the whole request is refused
    // rather than failing on individual fields.
    failedRequestWithExpectedStatus(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Response.Status.FORBIDDEN,
      Some("ashton")
    )
  }

  abpTest(
    "Custom User Picker fields are validated, and must also be a valid customer of portal"
  ) {

    form.asPatricia()
    backdoor.abpBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID);
    // The options are the reporter, then the custom picker value. With access closed, ashton is
    // accepted as reporter but phb in the picker is not. Ashton in both creates a request, and
    // after the access change below phb in the picker also succeeds.
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("ashton"),
      Some("phb")
    )
    // They should be a customer
    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("ashton"),
      Some("ashton")
    )
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID);

    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("ashton"),
      Some("phb")
    )
  }

  abpTest(
    "Reporter field allows customer sign up on request create if portal is open for public signup"
  ) {
    form.asPatricia()
    // 1. if we try to make a request with non existing reporter we will get validation error
    // (portal is disabled for public signup)

    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.abpBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
    // With sign-up and open access both off, an email that belongs to no user is rejected.
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new@test.com")
    )

    // 2. Let's enable public sign up, and confirm reporter is actually needed (but not email format)
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)
    // Even with public sign-up on, a value that is not an email is still rejected.
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new")
    )

    // 3. Invalid reporter should still invalidate the request form, but valid reporter should create user request user.

    // Let's double check that this user does not exist!
    backdoor.usersAndGroups.userExists("new@test.com") should be(false)

    // Field names are optional, so flatMap keeps only the named ones. Reporter must not be among
    // them, which leaves the second value as the cause of the failure. The user-exists check after
    // it shows a failed request creates no account.
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new@test.com"),
      Some("unknown")
    ).errors.flatMap(_.field) should not contain ("reporter")

    // make sure we still dont have this user
    backdoor.usersAndGroups.userExists("new@test.com") should be(false)

    // 4. Now does it actually create a user
    createRequest(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new@test.com")
    )
    // A successful create with the new email registers that user as a side effect.
    backdoor.usersAndGroups.userExists("new@test.com") should be(true)

    // 5. Confirm 2nd raise on behalf of is still validated
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new@test.com"),
      Some("gg@rr.com")
    ).errors.flatMap(_.field) should not contain ("reporter")

    // 6. Should not create user if missing agent invite customers
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.AGENT_INVITE_CUSTOMERS)
    // With agent invite customers forced off, a fresh email is rejected and no account is made;
    // the after hook restores the flag.
    badRequestWithExpectedFieldErrors(
      KUDOS_PORTAL_ID,
      KUDOS_BIG_DETAILED_REQUEST_TYPE_ID,
      Some("new221@test.com")
    )

    // make sure we still dont have this user
    backdoor.usersAndGroups.userExists("new221@test.com") should be(false)
  }

  abpTest(
    "Custom User Picker fields are validated, default user value is allowed even if not customer of portal"
  ) {

    form.asPatricia()
    // The default-value field is made visible on this request type first, so values supplied by
    // field name in the map below are accepted.
    showCustomFields(ONE_IT_HELP_REQUEST_TYPE_ID, List(WALDO_DEFAULT_FIELD_NAME))
    backdoor.abpBackdoorClient.disableOpenAccess(ONE_PROJECT_ID);

    // validate reporter field correctly
    badRequestWithExpectedFieldErrors(
      ONE_PORTAL_ID,
      ONE_IT_HELP_REQUEST_TYPE_ID,
      Some("waldo"),
      None,
      Map(WALDO_DEFAULT_FIELD_NAME -> "waldo", "description" -> "something")
    ).errors.flatMap(_.field) should (contain("reporter").and(not).contain(WALDO_DEFAULT_FIELD_NAME))
    // even though waldo is not a customer, the default value should be allowed
    createRequest(ONE_PORTAL_ID,
      ONE_IT_HELP_REQUEST_TYPE_ID,
      Some("ashton"),
      None,
      None,
      Map(WALDO_DEFAULT_FIELD_NAME -> "waldo", "description" -> "something")
    )

    // Phb differs from the field's default value waldo, so it is checked as a portal customer and
    // fails, while ashton passes as reporter.
    badRequestWithExpectedFieldErrors(
      ONE_PORTAL_ID,
      ONE_IT_HELP_REQUEST_TYPE_ID,
      Some("ashton"),
      Some("ashton"),
      Map(WALDO_DEFAULT_FIELD_NAME -> "phb", "description" -> "something")
    ).errors.flatMap(_.field) should (contain(WALDO_DEFAULT_FIELD_NAME).and(not).contain("reporter"))

    // sanity check, non default users are allowed
    createRequest(ONE_PORTAL_ID,
      ONE_IT_HELP_REQUEST_TYPE_ID,
      Some("ashton"),
      None,
      None,
      Map(WALDO_DEFAULT_FIELD_NAME -> "patricia", "description" -> "something")
    )
  }
}
