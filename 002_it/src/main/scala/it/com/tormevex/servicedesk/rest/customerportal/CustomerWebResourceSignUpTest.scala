/*
 * Integration tests for customer self sign-up on one portal: each test sets the project's public
 * sign-up flag first, because the outcome depends on it. It then calls a sign-up helper and checks
 * the result through the backdoor, either that the account exists or which error fields came back.
 * The mixed-in traits supply the client helpers, backdoor, matchers and restored licence data.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import com.atlassian.jira.permission.ProjectPermissions
import it.com.tormevex.servicedesk.client.customerportal.CustomerWebClient
import it.com.tormevex.servicedesk.fixtures.{RestSupport, TestKitObjects}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.DeprecatedServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData

class CustomerWebResourceSignUpTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with TestKitObjects with CustomerWebClient with ABPLicenseEnabledData with DeprecatedServiceDeskDataRestore {

  abpTest("Signup happy path - checking user is placed in correct groups") {
    val emailUsername = "user@example.com"
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)

    signupUser(KUDOS_PORTAL_ID, email = emailUsername, fullName = "external_user", password = "password1")
    // Sign-up succeeds, yet the new account must be in neither group; only its existence is
    // asserted positively.
    backdoor.usersAndGroups.isUserInGroup(emailUsername, "jira-users") should be(false)
    backdoor.usersAndGroups.isUserInGroup(emailUsername, "users") should be(false)
    backdoor.usersAndGroups.userExists(emailUsername) should be(true)
  }

  abpTest("Signup should fail if disabled") {
    val emailUsername = "user@example.com"
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    // With sign-up disabled, the request must be rejected with status 400, and no account may be
    // created.
    signupUserExpectingError(KUDOS_PORTAL_ID, email = emailUsername, fullName = "external_user", password = "password2!", 400)

    backdoor.usersAndGroups.userExists(emailUsername) should be (false)
  }

  abpTest("Signup should fail if customer role is critically misconfigured") {
    val emailUsername = "user@example.com"
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)

    val customerRole = backdoor.projectRole().get(KUDOS_KEY, CUSTOMERS_ROLE_NAME)
    val kudosPermissionSchemeId = backdoor.project().getSchemes(KUDOS_KEY).permissionScheme.id
    // grant the customer role a permission it must not have
    backdoor.permissionSchemes2().addProjectRolePermission(kudosPermissionSchemeId, ProjectPermissions.BROWSE_PROJECTS, customerRole.id)

    // The same kind of request that would otherwise pass gets 400 here, only because of the role
    // change above.
    signupUserExpectingError(KUDOS_PORTAL_ID, email = emailUsername, fullName = "external_user", password = "password2!", 400)

    backdoor.usersAndGroups.userExists(emailUsername) should be(false)
  }

  abpTest("Signup should fail if duplicate email, regardless of text case") {
    val emailUsername = "user@example.com"
    val emailUsernameCase = "UseR@example.com"
    backdoor.abpBackdoorClient.enablePublicSignUp(KUDOS_PROJECT_ID)

    signupUser(KUDOS_PORTAL_ID, email = emailUsername, fullName = "external_user", password = "password1")
    backdoor.usersAndGroups.userExists(emailUsername) should be(true)
    // The second address differs only in letter case, and the password is empty, so one response
    // should report several field errors.
    val error = signupUserExpectingErrorCollectionResponse(KUDOS_PORTAL_ID, email = emailUsernameCase, fullName = "external_user name", password = "")
    // The field names are gathered from every error; contain only checks presence, so order and
    // extra fields don't matter.
    error.errors.map(e => e.field).flatten should (
      contain("email") and contain("password") and contain("username")
    )
  }

}
