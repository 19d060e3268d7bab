/*
 * Checks the getting-started intro dialog data returned over REST against restored test data. Two
 * users each become the REST caller in turn, and their display data is fetched. One user-specific
 * field is checked per user, and four promotion and licence flags must all be false.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{GettingStartedClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.json.models.IntroDialogResponse
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}

class GettingStartedResourcePreABPTest extends ServiceDeskFunSuite
  with RestSupport
  with GettingStartedClient
  with ServiceDeskDataRestore
  with TestConstants
  with ServiceDeskAdminClient
  with EnabledKudosMigratedTestData
  with ServiceDeskTestMatcher {

  private def testAshtonIntro(): Unit = {
    // The user is switched first, so the fetch and assertions below apply to this user.
    rest.asAshton()

    val introResponse = getDisplayData
    introResponse.isAdmin should be(true)
    assertAllAbpFlagsDefault(introResponse)
  }

  private def testPatriciaIntro(): Unit = {
    rest.asPatricia()

    val introResponse = getDisplayData
    // This user must see zero projects in the dialog, whereas the other check asserts admin status
    // instead.
    introResponse.projects.length should be(0)
    assertAllAbpFlagsDefault(introResponse)
  }

  /**
   * Shared by both user checks; if any one of the four flags is true, the test fails for that
   * user.
   */
  private def assertAllAbpFlagsDefault(introDialogResponse: IntroDialogResponse): Unit = {
    introDialogResponse.requiresAgentPromotion should be(false)
    introDialogResponse.isEligibleForPromotion should be(false)
    introDialogResponse.areAllLicensesUsed should be(false)
    introDialogResponse.isLicenseCountExceeded should be(false)
  }

  // Each helper switches the REST user itself, so the second check does not depend on the login
  // state left by the first.
  test("Getting started REST Pre-ABP") {
    testAshtonIntro()
    testPatriciaIntro()
  }

}
