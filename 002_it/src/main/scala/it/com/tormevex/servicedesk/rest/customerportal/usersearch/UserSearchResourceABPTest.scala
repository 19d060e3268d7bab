/*
 * Integration tests for the customer-portal user search REST call under ABP-licensed data,
 * checking which user ids a search returns to the asWaldo and asAdmin sessions. Each abpTest may
 * first change project access or global permissions through the backdoor, then logs in through
 * rest and calls getSearchQueryResults with a query, the project id, a field name and an optional
 * field config id. Most assertions compare the whole id list, so they also fix the order of
 * results. Tests that change no access setting expect the same two ids as the test that closes the
 * portal.
 */
package it.com.tormevex.servicedesk.rest.customerportal.usersearch

import com.atlassian.jira.permission.GlobalPermissionKey
import com.atlassian.servicedesk.webtest.client.customerportal.usersearch.UserSearchClient
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.RestSupport

/**
 * The mixed-in traits supply the suite, backdoor and rest clients, getSearchQueryResults, the
 * restored data and constants such as KUDOS_PROJECT_ID.
 */
class UserSearchResourceABPTest
  extends ServiceDeskFunSuite
    with RestSupport
    with UserSearchClient
    with ServiceDeskDataRestore
    with ABPLicenseEnabledData
    with TestConstants
    with ServiceDeskTestMatcher {

  abpTest("Waldo can search all users in open access portal of a system field") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    rest.asWaldo()
    // With open access and the query "p", the reporter field yields three ids, one more than the
    // closed-portal tests get from the same query.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, "reporter", None)

    list should have size 3
    list.map(_.id) should be(List("admin", "patricia", "phb"))
  }

  abpTest("Waldo will get results back with an empty query") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    rest.asWaldo()
    // A single space as the query still returns users, and the check uses contain, so extra ids or
    // another order would not fail it.
    val list = getSearchQueryResults(" ", KUDOS_PROJECT_ID, "reporter", None)

    list should not be 'empty
    list.map(_.id) should (contain("admin") and contain("patricia") and contain("phb") and contain("waldo"))
  }

  abpTest("Waldo can search a closed access portal, and only get customers back, when dark feature enabled") {
    // Both public sign-up and open access are turned off, so the portal is closed and the result
    // drops to two ids.
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)
    backdoor.abpBackdoorClient.disableOpenAccess(KUDOS_PROJECT_ID)
    rest.asWaldo()
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, "reporter", None)

    list should have size 2
    list.map(_.id) should be(List("admin", "patricia"))
  }

  abpTest("Waldo can not get any results when Browse User permission disabled") {
    import GlobalPermissionKey._

    // inverse().get turns the USER_PICKER key into the id removeGlobalPermission takes, and the
    // same removal is repeated for each of the three groups.
    backdoor.permissions().removeGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(USER_PICKER), AGENT_LICENSE_GROUP_NAME)
    backdoor.permissions().removeGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(USER_PICKER), JIRA_USERS_GROUP_NAME)
    backdoor.permissions().removeGlobalPermission(GLOBAL_PERMISSION_ID_TRANSLATION.inverse().get(USER_PICKER), JIRA_DEVELOPERS_GROUP_NAME)

    rest.asWaldo()
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, "reporter", None)

    // No results come back once every group loses the permission, rather than an error.
    list should be('empty)
  }

  abpTest("Waldo can search with a custom field on open access portal") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    rest.asWaldo()
    // The custom field with its config id gives the same three ids as the reporter system field
    // under open access.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, NOMINEE_FIELD_NAME, Some(NOMINEE_FIELD_CONFIG_ID.toString))

    list should have size 3
    list.map(_.id) should be(List("admin", "patricia", "phb"))
  }

  abpTest("Waldo can search with a custom field on closed access portal") {
    rest.asWaldo()
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, NOMINEE_FIELD_NAME, Some(NOMINEE_FIELD_CONFIG_ID.toString))

    list should have size 2
    list.map(_.id) should be(List("admin", "patricia"))
  }

  abpTest("Waldo can search with a custom field, and if no fieldConfigId is provided, get all results") {
    backdoor.abpBackdoorClient.enableOpenAccess(KUDOS_PROJECT_ID)
    rest.asWaldo()

    // Leaving out the config id does not narrow the custom-field search.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, NOMINEE_FIELD_NAME, None)

    list should have size 3
    list.map(_.id) should be(List("admin", "patricia", "phb"))
  }

  abpTest("Waldo can search with a custom field, and if no fieldConfigId is provided, get all results for closed access portal") {
    rest.asWaldo()
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, NOMINEE_FIELD_NAME, None)

    list should have size 2
    list.map(_.id) should be(List("admin", "patricia"))
  }

  abpTest("Waldo can search with a custom field, and if an invalid fieldConfigId is provided, get no results as invalid") {
    rest.asWaldo()
    // A non-numeric config id yields an empty list, not an error.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, NOMINEE_FIELD_NAME, Some("invalid"))

    list should be('empty)
  }

  abpTest("Custom Field User Picker filtered by adminstrators only, will only ever return Admin and Ashton") {
    rest.asWaldo()
    // The administrators-only config limits results to two ids even for the blank query run as
    // asWaldo.
    val list = getSearchQueryResults(" ", KUDOS_PROJECT_ID, ADMINISTRATORS_ONLY_FIELD_NAME, Some(ADMINISTRATORS_ONLY_FIELD_CONFIG_ID.toString))

    list should have size 2
    list.map(_.id) should be(List("admin", "ashton"))
  }

  abpTest("Custom Field User Picker filtered by adminstrators only, will never return non-administrator") {
    rest.asAdmin()
    // The query "p" narrows the two administrator results down to one.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, ADMINISTRATORS_ONLY_FIELD_NAME, Some(ADMINISTRATORS_ONLY_FIELD_CONFIG_ID.toString))

    list should have size 1
    list.map(_.id) should be(List("admin"))
  }


  abpTest("Custom Field User Picker filtered by adminstrators only, will still return everyone if no field config included in request") {
    rest.asAdmin()
    // Without a config id the administrators-only filter is not applied, so a non-administrator id
    // is returned.
    val list = getSearchQueryResults("p", KUDOS_PROJECT_ID, ADMINISTRATORS_ONLY_FIELD_NAME, None)

    list should have size 2
    list.map(_.id) should be(List("admin", "patricia"))
  }
}
