/*
 * Checks in the browser that a request type tied to an incoming email channel cannot be deleted.
 * Before each test the email platform integration flag is forced off and the browser is moved to a
 * blank page. The test creates an email channel for the request type and stores its id for
 * cleanup. It then checks that the delete link is disabled both before and after the request type
 * is updated. After each test the flag is reset and any stored channel is removed.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.portal.BlankPage
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestRequestTypeProtection extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with FailedTestScreenShot
  with ServiceDeskDataRestore with BaseTestData {

  /**
   * None means there is nothing to clean up. It is reset before each test so a stale id from an
   * earlier test is never cleaned twice.
   */
  var cleanupEmail: Option[Long] = _

  before {
    cleanupEmail = None
    backdoor.sdFeatureControl.forceDisableSDFeature(EMAIL_PLATFORM_INTEGRATION)
    product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  after {
    backdoor.sdFeatureControl.resetSDFeatureFlagState(EMAIL_PLATFORM_INTEGRATION)
    cleanupEmail foreach backdoor.incomingEmailBackdoorClient.cleanUp
    // The browser only leaves the page if it is still on a service desk page.
    if (product.getTester.getDriver.getCurrentUrl.contains("/servicedesk/")) product.getPageBinder.navigateToAndBind(classOf[BlankPage])
  }

  emailTest("Test protecting request type used by email channel") {
    cleanupEmail = Option(backdoor.incomingEmailBackdoorClient.setUp(SDId, RequestTypeId))

    val reqTypesPage = loginToRequestTypesAs(AshtonUser, SDKey)
    val rqTypeList = reqTypesPage.getAllRequestType
    val firstRequestType = rqTypeList.get(0)
    // when
    val deleteLink = reqTypesPage.getDeleteLink(firstRequestType)
    // then
    deleteLink.getAttribute("aria-disabled") should be("true")
    // A non-empty tooltip must accompany the disabled state.
    deleteLink.getAttribute("original-title").isEmpty should be(false)
    //clicking on delete link should do nothing
    reqTypesPage.clickOnDisabledDeleteLink(deleteLink)
    // An update must not clear the protection, so the link is fetched again and re-checked.
    reqTypesPage.updateRequestType(firstRequestType)
    val delLink = reqTypesPage.getDeleteLink(firstRequestType)
    delLink.getAttribute("aria-disabled") should be("true")
  }
}
