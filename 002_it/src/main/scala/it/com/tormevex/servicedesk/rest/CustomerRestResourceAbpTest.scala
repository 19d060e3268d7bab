/*
 * Integration test that turns on a fake on-demand mode, a remote identity location and the
 * identity integration dark feature, then checks that the customer models REST response for "phb"
 * reports an identity user that is not managed and has no profile URL. The test sets these site
 * settings itself, and the after hook removes them so later tests start from default site state.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.CustomerModelsClient
import com.atlassian.servicedesk.webtest.json.models.ModelsResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class CustomerRestResourceAbpTest extends ServiceDeskFunSuite with RestSupport with CustomerModelsClient
  with ABPLicenseEnabledData with ServiceDeskDataRestore with ServiceDeskTestMatcher {

  // Undoes each of the three settings the test applies, so none of them leak into later tests.
  after({
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties.unsetProperty("aid.remote.location")
    backdoor.darkFeatures.disableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
  })

  abpTest("Get User Atlassian ID is enabled but not managed for external customers") {
    rest.as("phb")
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties.setProperty("aid.remote.location", "http://id.identity-test.example")
    backdoor.darkFeatures.enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    val model: ModelsResponse = getUserModel(-1L)

    // Asserting the user is defined first makes a missing user fail as a test assertion instead of
    // a NoSuchElementException from get.
    model.user should be('defined)
    val userResponse = model.user.get
    userResponse.atlassianIdUser.managed should be(false)
    userResponse.atlassianIdUser.profileUrl should be('empty)

  }
}
