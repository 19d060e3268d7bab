/*
 * Drives one service desk's request security settings page through a fixed chain of changes,
 * checking both the page controls and the values read back over REST after each save. Each helper
 * assumes the state left by the one before, so the test body must call them in its set order. Two
 * local vars carry the expected manage and autocomplete values forward between steps. Global
 * signup is switched through a backdoor client and followed by a page refresh. The last two steps
 * repeat the flow as ADMIN, where saving public signup brings up a confirm or cancel choice.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.settings.RequestSecuritySettingsPage
import it.com.tormevex.servicedesk.util.DefaultTestData.{ONE_KEY, PATRICIA, ADMIN}
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport, TestSetupSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class RequestSecuritySettingsTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebDriverSupport with TestSetupSupport {

  /**
   * Open-access value that REST is expected to report while the participant options are being
   * toggled.
   */
  val DEFAULT_OPEN_ACCESS: Boolean = true
  val DEFAULT_PUBLIC_SIGNUP: Boolean = false

  /**
   * Describes the freshly created setup: agent-only, full email and internal access are selected,
   * and there are no pending changes.
   */
  private def verifyDefaultSettings(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption().isSelected should be(true)
    settingsPage.getFullEmailOption().isSelected should be(true)
    settingsPage.getAccessInternalOption().isSelected should be(true)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
  }

  private def verifyPublicSignupDocLinkIsPresent(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessPublicLink.isPresent should be(true)
  }

  /**
   * Choosing agent-and-customers makes the page dirty, so save must be enabled and discard shown;
   * autocomplete is passed in because this step must leave it unchanged in REST.
   */
  private def enableManageParticipant(settingsPage: RequestSecuritySettingsPage, autocompleteEnabled: Boolean): Unit = {
    settingsPage.getAgentAndCustomersOption.click()
    verifyButtonsWhenSettingsAreChanged(settingsPage)
    settingsPage.save()
    verifySettingValues(true, autocompleteEnabled, DEFAULT_OPEN_ACCESS, false)
  }

  /**
   * manageEnabled is passed in so REST can be checked to still hold the value saved by the earlier
   * step.
   */
  private def enableAutocompleteParticipant(settingsPage: RequestSecuritySettingsPage, manageEnabled: Boolean): Unit = {
    settingsPage.getAutocompleteOption().click()
    verifyAutocompleteOptionsAreEnabled(settingsPage)
    settingsPage.save()
    verifySettingValues(manageEnabled, true, DEFAULT_OPEN_ACCESS, false)
  }

  /**
   * Clicking the full email option is how autocomplete gets turned off; manage keeps whatever the
   * caller says was saved before.
   */
  private def disableAutocompleteParticipant(settingsPage: RequestSecuritySettingsPage, manageEnabled: Boolean): Unit = {
    settingsPage.getFullEmailOption().click()
    verifyAutocompleteOptionsAreEnabled(settingsPage)
    settingsPage.save()
    verifySettingValues(manageEnabled, false, DEFAULT_OPEN_ACCESS, false)
  }

  /**
   * Runs after manage and autocomplete were both saved as true, so discarding the agent-only click
   * must restore those selections, reset the buttons and leave REST at true, true, true, false.
   */
  private def changeSettingsThenDiscard(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption().click()
    settingsPage.discardUnsavedChanges()
    settingsPage.getAgentAndCustomersOption().isSelected should be(true)
    settingsPage.getAutocompleteOption().isSelected should be(true)
    verifyAutocompleteOptionsAreEnabled(settingsPage)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
    verifySettingValues(true, true, true, false)
  }

  /**
   * The refresh drops the unsaved agent-only click just as discard does, so the saved selections
   * must show again.
   */
  private def changeSettingsThenRefreshPage(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption().click()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getAgentAndCustomersOption().isSelected should be(true)
    settingsPage.getAutocompleteOption().isSelected should be(true)
    verifyAutocompleteOptionsAreEnabled(settingsPage)
  }

  /**
   * Run after the discard and refresh checks, so saving agent-only is the first change that
   * actually turns manage off in REST.
   */
  private def disableManageParticipants(settingsPage: RequestSecuritySettingsPage, autocompleteEnabled: Boolean): Unit = {
    settingsPage.getAgentOnlyOption.click()
    settingsPage.save()
    verifySettingValues(false, autocompleteEnabled, serviceDeskOpenAccess = true, false)
  }

  /**
   * Global signup is changed outside the page, so the refresh is needed before the tooltip
   * disappears and the public option becomes enabled.
   */
  private def enableGlobalSignup(settingsPage: RequestSecuritySettingsPage): Unit = {
    backdoor.signupBackdoorClient.enableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getTooltip.isPresent should be(false)
    settingsPage.getAccessPublicOption.isEnabled should be(true)
  }

  /**
   * Manage and autocomplete were both saved as false by the two steps before, so REST should read
   * false, false, true, true.
   */
  private def enablePublicSignupOnPortal(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessPublicOption().click()
    settingsPage.save()
    verifySettingValues(false, false, serviceDeskOpenAccess = true, serviceDeskPublicSignup = true)
  }

  /**
   * Needs public access saved first; once global signup is turned off and the page is refreshed,
   * the tooltip appears and the page shows internal access instead.
   */
  private def disableGlobalSignup(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessPublicOption.isSelected should be(true)
    backdoor.signupBackdoorClient.disableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getTooltip.isPresent should be(true)
    settingsPage.getAccessInternalOption.isSelected should be(true)
  }

  /**
   * Global signup is off at this point, so saving public access asks for confirmation; confirming
   * stores portal public signup and also turns global signup back on, as the backdoor check
   * confirms.
   */
  private def enablePublicSignupOnPortalThenConfirm(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAccessPublicOption.click()
    settingsPage.saveThenConfirm()
    verifySettingValues(false, false, serviceDeskOpenAccess = true, serviceDeskPublicSignup = true)
    backdoor.signupBackdoorClient.isGlobalSignupEnabled() should be(true)
  }

  /**
   * Turns global signup off again so the save asks for confirmation once more; cancelling keeps
   * internal access, while the other two clicks stay selected on the page and are not checked over
   * REST.
   */
  private def enablePublicSignupOnPortalThenCancel(settingsPage: RequestSecuritySettingsPage): Unit = {
    backdoor.signupBackdoorClient.disableGlobalSignup()
    product.getTester.getDriver.navigate().refresh()
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAccessPublicOption.click()
    settingsPage.getAgentAndCustomersOption.click()
    settingsPage.getAutocompleteOption.click()
    settingsPage.saveThenCancel()
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAgentAndCustomersOption().isSelected should be(true)
    settingsPage.getAutocompleteOption().isSelected should be(true)
  }

  /**
   * Checks only that both autocomplete choices can be clicked, not which one is selected.
   */
  private def verifyAutocompleteOptionsAreEnabled(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getFullEmailOption.isEnabled should be(true)
    settingsPage.getAutocompleteOption.isEnabled should be(true)
  }

  private def verifyButtonsWhenSettingsAreChanged(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getSaveButton.isEnabled should be(true)
    settingsPage.getDiscardButton.isPresent should be(true)
  }

  private def verifyButtonsWhenSettingsAreNotChanged(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getSaveButton.isEnabled should be(false)
    settingsPage.getDiscardButton.isPresent should be(false)
  }

  /**
   * Reads ONE_KEY's settings as whichever user the client was last switched to; the isRight
   * assertion fails first if the call returned an error side.
   */
  private def verifySettingValues(manageEnabled: Boolean, autocompleteEnabled: Boolean, serviceDeskOpenAccess: Boolean, serviceDeskPublicSignup: Boolean): Unit = {
    val response = requestSecuritySettingsClient.getRequestSecuritySettings(ONE_KEY)
    response.isRight should be(true)
    response.right().get().isManageEnabled should be(manageEnabled)
    response.right().get().isAutocompleteEnabled should be(autocompleteEnabled)
    response.right().get.isServiceDeskOpenAccess should be(serviceDeskOpenAccess)
    response.right().get.isServiceDeskPublicSignup should be(serviceDeskPublicSignup)
  }

  // The order of the steps is load-bearing: moving one breaks the expected values of the ones
  // after it.
  test("Request Security settings") {
    createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
    rest.asPatricia()
    requestSecuritySettingsClient.asPatricia()
    val settingsPageAsPatricia = login(PATRICIA, PATRICIA, classOf[RequestSecuritySettingsPage], ONE_KEY)
    verifyDefaultSettings(settingsPageAsPatricia)
    verifyPublicSignupDocLinkIsPresent(settingsPageAsPatricia)
    verifyAutocompleteOptionsAreEnabled(settingsPageAsPatricia)
    // Each var is updated right after the step that saves its new value, so the next helper
    // asserts the correct unchanged value.
    var autocompleteEnabled = false
    var manageEnabled = false
    enableManageParticipant(settingsPageAsPatricia, autocompleteEnabled)
    manageEnabled = true
    enableAutocompleteParticipant(settingsPageAsPatricia, manageEnabled)
    autocompleteEnabled = true
    changeSettingsThenDiscard(settingsPageAsPatricia)
    changeSettingsThenRefreshPage(settingsPageAsPatricia)
    disableManageParticipants(settingsPageAsPatricia, autocompleteEnabled)
    manageEnabled = false
    disableAutocompleteParticipant(settingsPageAsPatricia, manageEnabled)
    autocompleteEnabled = false
    enableGlobalSignup(settingsPageAsPatricia)
    enablePublicSignupOnPortal(settingsPageAsPatricia)
    disableGlobalSignup(settingsPageAsPatricia)
    // Both clients switch to ADMIN before the new login, so later REST checks run as that user.
    rest.asAdmin()
    requestSecuritySettingsClient.asAdmin()
    val settingsPageAsAshton = login(ADMIN, ADMIN, classOf[RequestSecuritySettingsPage], ONE_KEY)
    enablePublicSignupOnPortalThenConfirm(settingsPageAsAshton)
    enablePublicSignupOnPortalThenCancel(settingsPageAsAshton)
  }
}
