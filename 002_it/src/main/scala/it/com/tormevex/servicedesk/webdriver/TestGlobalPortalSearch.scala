/*
 * Checks, in a browser-driven test, that the global portal search lists matching request types
 * from more than one portal. A feature flag is forced on before each test and reset afterwards.
 * The test gives a customer access, searches as that user and asserts the results in order.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.{BlankPage, GlobalSearchPage}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.ServiceDeskTestUtil
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.GLOBAL_PORTAL_RT_SEARCH
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData

class TestGlobalPortalSearch
    extends ServiceDeskFunSuite
    with ServiceDeskDataRestore
    with ServiceDeskWebDriverSupport
    with ABPLicenseEnabledData
    with ServiceDeskTestUtil {

  before {
    // Forced on before each test; the after block resets it so the forced state does not carry
    // into later tests.
    backdoor.sdFeatureControl.forceEnableSDFeature(GLOBAL_PORTAL_RT_SEARCH)
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(GLOBAL_PORTAL_RT_SEARCH)
  }

  test("Global request type search") {
    // RONALD gets the customers role on project ONE_KEY before logging in, so the search runs as
    // that user.
    backdoor.projectRole.addActors(ONE_KEY, CUSTOMERS_ROLE_NAME, null, RONALD)
    login(RONALD, RONALD, classOf[BlankPage])
    val globalSearchPage = product.getPageBinder().navigateToAndBind(classOf[GlobalSearchPage])
    val results = globalSearchPage.searchFor("quick help")

    // The count is checked first so the indexed reads below fail as a size mismatch rather than an
    // out-of-range error.
    results.requestTypes.length should be(2)

    val rt1 = results.requestTypes(0)
    val rt2 = results.requestTypes(1)

    rt1.requestTypeName should be("Big Kudos - Quick")
    rt1.portalName should be(KUDOS_NAME)

    rt2.requestTypeName should be("Get IT help")
    rt2.portalName should be(ONE_NAME)

    // Opens the result at index 1, with no assertion afterwards.
    globalSearchPage.goToRequestType(1)
  }

}
