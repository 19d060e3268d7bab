/*
 * Drives the customer permission settings page of the ONE service desk through one long browser
 * scenario, checking each change in two ways: against the page's controls and against the request
 * security settings read back over REST. The scenario is a single test, so every helper expects
 * the state the previous one left, and reordering calls breaks the assertions. Global signup is
 * switched through a backdoor client, and the page is reloaded afterwards so it shows the new
 * server state. The last steps run as the admin user after switching both REST clients to the same
 * identity.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.settings.CustomerPermissionPage
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport, TestSetupSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator

@RunWith(classOf[JUnitRunner])
class CustomerPermissionTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with TestSetupSupport {

  /**
   * Expected service desk open-access flag; no step here changes it, so every save is checked
   * against true.
   */
  val DEFAULT_OPEN_ACCESS = true
  val DEFAULT_PUBLIC_SIGNUP = false

  /**
   * Baseline expected straight after login: the organisation option and the existing-account
   * option are selected, and Save and Discard are off because nothing has been edited.
   */
  private def verifyDefaultSettings(settingsPage: CustomerPermissionPage) = {
    settingsPage.getOtherCustomerInTheirOrganizationOption.isSelected should be(true)
    settingsPage.getCustomerWhoHaveAccountOnJiraOption.isSelected should be(true)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
  }

  private def verifyPublicSignupDocLinkIsPresent(settingsPage: CustomerPermissionPage) = {
    settingsPage.getAccessPublicLink.isPresent should be(true)
  }

  /**
   * With false, the typing-email option saves as manage on, autocomplete off; with true, the
   * searching option saves as both on. Save must be enabled before saving, or the click made no
   * change.
   */
  private def enableShareRequestWithAnyCustomer(settingsPage: CustomerPermissionPage, searchingEnabled: Boolean) = {
    if (searchingEnabled) {
      settingsPage.getAnyCustomerBySearchingOption.click()
    } else {
      settingsPage.getAnyCustomerByTypingEmailOption.click()
    }
    verifyButtonsWhenSettingsAreChanged(settingsPage)
    settingsPage.save()
    verifySettingValues(true, searchingEnabled, DEFAULT_OPEN_ACCESS, false)
  }

  /**
   * Choosing the typing-email option keeps manage on; choosing the organisation option turns it
   * off. Autocomplete ends off either way.
   */
  private def disableSearchAnyCustomer(settingsPage: CustomerPermissionPage, addAnyCustomerEnabled: Boolean) = {
    if (addAnyCustomerEnabled) {
      settingsPage.getAnyCustomerByTypingEmailOption.click()
    } else {
      settingsPage.getOtherCustomerInTheirOrganizationOption.click()
    }
    verifySearchAnyCustomersOptionsAreEnabled(settingsPage)
    settingsPage.save()
    verifySettingValues(addAnyCustomerEnabled, false, DEFAULT_OPEN_ACCESS, false)
  }

  /**
   * Discard must restore the saved searching option and grey out the buttons, and the server must
   * still hold manage and autocomplete on.
   */
  private def changeSettingsThenDiscard(settingsPage: CustomerPermissionPage) = {
    settingsPage.getOtherCustomerInTheirOrganizationOption.click()
    settingsPage.discardUnsavedChanges()
    settingsPage.getAnyCustomerBySearchingOption.isSelected should be(true)
    verifySearchAnyCustomersOptionsAreEnabled(settingsPage)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
    verifySettingValues(true, true, true, false)
  }

  /**
   * A reload drops the unsaved organisation choice, so the saved searching option comes back.
   */
  private def changeSettingsThenRefreshPage(settingsPage: CustomerPermissionPage) = {
    settingsPage.getOtherCustomerInTheirOrganizationOption.click()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getAnyCustomerBySearchingOption.isSelected should be(true)
    verifySearchAnyCustomersOptionsAreEnabled(settingsPage)
  }

  private def disableAddAnyCustomers(settingsPage: CustomerPermissionPage) = {
    settingsPage.getOtherCustomerInTheirOrganizationOption.click()
    settingsPage.save()
    verifySettingValues(false, false, true, false)
  }

  /**
   * The reload makes the page show the backdoor change: the tooltip goes away and the
   * anyone-can-raise option becomes clickable.
   */
  private def enableGlobalSignup(settingsPage: CustomerPermissionPage) = {
    backdoor.signupBackdoorClient().enableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getTooltip.isPresent should be(false)
    settingsPage.getAnyOneCanRaiseRequestOption.isEnabled should be(true)
  }

  /**
   * Public signup is saved while the previous step left manage on and autocomplete off, so those
   * values are expected unchanged.
   */
  private def enablePublicSignupOnPortal(settingsPage: CustomerPermissionPage) = {
    settingsPage.getAnyOneCanRaiseRequestOption.click()
    settingsPage.save()
    verifySettingValues(true, false, true, true)
  }

  /**
   * After global signup is turned off, the page shows the tooltip again and falls back to the
   * existing-account option, even though anyone-can-raise was saved just before.
   */
  private def disableGlobalSignup(settingsPage: CustomerPermissionPage) = {
    settingsPage.getAnyOneCanRaiseRequestOption.isSelected should be(true)
    backdoor.signupBackdoorClient().disableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getTooltip.isPresent should be(true)
    settingsPage.getCustomerWhoHaveAccountOnJiraOption.isSelected should be(true)
  }

  /**
   * Here global signup is still off from the previous step, so saving public signup needs a
   * confirmation, and confirming turns global signup back on.
   */
  private def enablePublicSignupOnPortalThenConfirm(settingsPage: CustomerPermissionPage) = {
    settingsPage.getCustomerWhoHaveAccountOnJiraOption.isSelected should be(true)
    settingsPage.getAnyOneCanRaiseRequestOption.click()
    settingsPage.saveThenConfirm()
    verifySettingValues(true, false, true, true)
    backdoor.signupBackdoorClient().isGlobalSignupEnabled should be(true)
  }

  /**
   * Global signup is turned off again so that the confirmation appears. Cancelling it keeps the
   * existing-account option selected, while the searching option clicked just before stays
   * selected.
   */
  private def enablePublicSignupOnPortalThenCancel(settingsPage: CustomerPermissionPage) = {
    backdoor.signupBackdoorClient().disableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getCustomerWhoHaveAccountOnJiraOption.isSelected should be(true)
    settingsPage.getAnyOneCanRaiseRequestOption.click()
    settingsPage.getAnyCustomerBySearchingOption.click()
    settingsPage.saveThenCancel()
    settingsPage.getCustomerWhoHaveAccountOnJiraOption.isSelected should be(true)
    settingsPage.getAnyCustomerBySearchingOption.isSelected should be(true)
  }

  private def verifySearchAnyCustomersOptionsAreEnabled(settingsPage: CustomerPermissionPage) = {
    settingsPage.getAnyCustomerBySearchingOption.isEnabled should be(true)
  }

  private def verifyButtonsWhenSettingsAreChanged(settingsPage: CustomerPermissionPage) = {
    settingsPage.getSaveButton.isEnabled should be(true)
    settingsPage.getDiscardButton.isPresent should be(true)
  }

  private def verifyButtonsWhenSettingsAreNotChanged(settingsPage: CustomerPermissionPage) = {
    settingsPage.getSaveButton.isEnabled should be(false)
    settingsPage.getDiscardButton.isPresent should be(false)
  }

  /**
   * Reads the ONE settings as whichever user the client was last switched to. isRight is asserted
   * first so that a failed call is reported as a failed assertion rather than a failure in
   * right.get.
   */
  private def verifySettingValues(addAnyCustomerEnabled: Boolean, searchEnabled: Boolean,
                                  serviceDeskOpenAccess: Boolean, serviceDeskPublicSignup: Boolean): Unit = {
    val response = requestSecuritySettingsClient.getRequestSecuritySettings("ONE")
    response.isRight should be(true)
    response.right.get().isManageEnabled should be(addAnyCustomerEnabled)
    response.right.get().isAutocompleteEnabled should be(searchEnabled)
    response.right.get().isServiceDeskOpenAccess should be(serviceDeskOpenAccess)
    response.right.get().isServiceDeskPublicSignup should be(serviceDeskPublicSignup)
  }

  test("Customer Permission") {
    // Minimal service desk data is created before any login, because the settings page is opened
    // for the ONE desk.
    createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
    rest.asPatricia()
    requestSecuritySettingsClient.asPatricia()
    val settingsPageAsPatricia: CustomerPermissionPage = login("patricia", "patricia", classOf[CustomerPermissionPage], "ONE")
    verifyDefaultSettings(settingsPageAsPatricia)
    verifyPublicSignupDocLinkIsPresent(settingsPageAsPatricia)
    verifySearchAnyCustomersOptionsAreEnabled(settingsPageAsPatricia)

    // The flags mirror the expected server state between steps. The first call passes false, which
    // selects the typing-email path.
    var addAnyCustomerEnabled = false
    var searchAnyCustomerEnabled = false
    enableShareRequestWithAnyCustomer(settingsPageAsPatricia, addAnyCustomerEnabled)

    searchAnyCustomerEnabled = true
    enableShareRequestWithAnyCustomer(settingsPageAsPatricia, searchAnyCustomerEnabled)

    addAnyCustomerEnabled = true
    changeSettingsThenDiscard(settingsPageAsPatricia)
    changeSettingsThenRefreshPage(settingsPageAsPatricia)

    disableAddAnyCustomers(settingsPageAsPatricia)

    searchAnyCustomerEnabled = false
    disableSearchAnyCustomer(settingsPageAsPatricia, addAnyCustomerEnabled)

    enableGlobalSignup(settingsPageAsPatricia)
    enablePublicSignupOnPortal(settingsPageAsPatricia)
    disableGlobalSignup(settingsPageAsPatricia)

    // Both clients switch to the admin user before the admin login, so the REST checks run with
    // the same identity as the browser.
    rest.asAdmin()
    requestSecuritySettingsClient.asAdmin()
    val settingsPageAsAshton: CustomerPermissionPage = login("admin", "admin", classOf[CustomerPermissionPage], "ONE")
    enablePublicSignupOnPortalThenConfirm(settingsPageAsAshton)
    enablePublicSignupOnPortalThenCancel(settingsPageAsAshton)
  }
}
