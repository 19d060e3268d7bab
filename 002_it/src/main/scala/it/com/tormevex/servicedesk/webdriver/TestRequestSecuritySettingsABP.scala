/*
 * Browser test for the request security settings page of the KUDOS_KEY service desk, run against
 * ABP-licensed restored data. One test calls private steps that click radio options, save, discard
 * or refresh the page, and check both the page state and the saved values read back over REST.
 * Every step builds on the server state left by the step before, so the expected flags in each
 * verifySettingValues call depend on that order. Global signup is switched through the backdoor
 * client, and the page is refreshed afterwards. The last two steps use a second login as
 * AshtonUser.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.settings.RequestSecuritySettingsPage
import com.atlassian.servicedesk.webtest.client.RequestSecuritySettingsClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, RenaissanceTag, ServiceDeskFunSuite}

class TestRequestSecuritySettingsABP extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with RequestSecuritySettingsClient
  with FailedTestScreenShot
  with ABPLicenseEnabledData
  with ServiceDeskDataRestore {

  // Saved flags (manage, autocomplete, open access, public signup) move from the defaults to
  // (true,false,false,false), (true,true,false,false), (true,true,true,false),
  // (false,false,true,false) and then (false,false,true,true). Moving, removing or adding a step
  // changes what every later check must expect.
  test("Request Security settings", RenaissanceTag) {
    val settingsPageAsPatricia = login(PatriciaUser._1, PatriciaUser._2, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
    // Called once, before the first REST read made by verifySettingValues.
    rest.asAdmin()
    verifyDefaultSettings(settingsPageAsPatricia)
    verifyPublicSignupDocLinkIsPresent(settingsPageAsPatricia)
    enableManageParticipant(settingsPageAsPatricia)
    enableAutocompleteParticipant(settingsPageAsPatricia)
    enableRequestAccessSetting(settingsPageAsPatricia)
    changeSettingsThenDiscard(settingsPageAsPatricia)
    changeSettingsThenRefreshPage(settingsPageAsPatricia)
    disableManageParticipants(settingsPageAsPatricia)
    enableGlobalSignup(settingsPageAsPatricia)
    enablePublicSignupOnPortal(settingsPageAsPatricia)
    disableGlobalSignup(settingsPageAsPatricia)
    // This page is opened after disableGlobalSignup has run, so the Ashton steps start with global
    // signup off.
    val settingsPageAsAshton = login(AshtonUser._1, AshtonUser._2, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
    enablePublicSignupOnPortalThenConfirm(settingsPageAsAshton)
    enablePublicSignupOnPortalThenCancel(settingsPageAsAshton)
  }

  private def verifyDefaultSettings(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption.isSelected should be(true)
    settingsPage.getFullEmailOption.isSelected should be(true)
    settingsPage.getAccessRestrictedOption.isSelected should be(true)
    verifyAutocompleteOptionsAreDisabled(settingsPage)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
  }

  private def verifyPublicSignupDocLinkIsPresent(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessPublicLink.isPresent should be(true)
  }

  private def enableManageParticipant(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentAndCustomersOption.click()
    verifyAutocompleteOptionsAreEnabled(settingsPage)
    verifyButtonsWhenSettingsAreChanged(settingsPage)
    settingsPage.save()
    // Choosing agents and customers saves only manageEnabled as true. Autocomplete and both access
    // flags stay false until the next two steps.
    verifySettingValues(true, false, false, false)
  }

  private def enableAutocompleteParticipant(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAutocompleteOption.click()
    settingsPage.save()
    verifySettingValues(true, true, false, false)
  }

  private def enableRequestAccessSetting(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessInternalOption.click()
    settingsPage.save()
    verifySettingValues(true, true, true, false)
  }

  private def changeSettingsThenDiscard(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption.click()
    verifyAutocompleteOptionsAreDisabled(settingsPage)
    // Discarding must restore the state saved by enableRequestAccessSetting. The REST check then
    // confirms the clicked Agent only option was never stored.
    settingsPage.discardUnsavedChanges()
    // Verify settings have not been changed.
    settingsPage.getAgentAndCustomersOption.isSelected should be(true)
    settingsPage.getAutocompleteOption.isSelected should be(true)
    verifyAutocompleteOptionsAreEnabled(settingsPage)
    verifyButtonsWhenSettingsAreNotChanged(settingsPage)
    verifySettingValues(true, true, true, false)
  }

  private def changeSettingsThenRefreshPage(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption.click()
    verifyAutocompleteOptionsAreDisabled(settingsPage)
    // The refresh drops the unsaved click without the discard button. The same page object is
    // checked again afterwards.
    product.getTester.getDriver.navigate.refresh()
    // Verify settings have not been changed.
    settingsPage.getAgentAndCustomersOption.isSelected should be(true)
    settingsPage.getAutocompleteOption.isSelected should be(true)
    verifyAutocompleteOptionsAreEnabled(settingsPage)
  }

  private def disableManageParticipants(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAgentOnlyOption.click()
    verifyAutocompleteOptionsAreDisabled(settingsPage)
    settingsPage.save()
    // Manage participants and Autocomplete should now be false. Access settings should not have changed.
    verifySettingValues(false, false, true, false)
  }

  // Enable global signup, then check that the Public option is enabled and no tooltip is shown.
  private def enableGlobalSignup(settingsPage: RequestSecuritySettingsPage): Unit = {
    // The open page does not reflect the backdoor change until the refresh below.
    backdoor.abpBackdoorClient.enableGlobalSignup()
    product.getTester.getDriver.navigate.refresh()
    settingsPage.getTooltip.isPresent should be(false)
    settingsPage.getAccessPublicOption.isEnabled should be(true)
  }

  private def enablePublicSignupOnPortal(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessPublicOption.click()
    settingsPage.save()
    // Manage participants and Autocomplete are disabled. Service desk signup is set to true.
    verifySettingValues(false, false, true, true)
  }

  // Check that Public option is disabled with the global sign up disabled.
  private def disableGlobalSignup(settingsPage: RequestSecuritySettingsPage): Unit = {
    // Precondition: enablePublicSignupOnPortal has just saved the Public option.
    settingsPage.getAccessPublicOption.isSelected should be(true)
    backdoor.abpBackdoorClient.disableGlobalSignup()
    product.getTester.getDriver.navigate.refresh()
    settingsPage.getAccessPublicOption.isEnabled should be(false)
    settingsPage.getTooltip.isPresent should be(true)
    // With global signup off, the page shows Internal as selected, even though the last save
    // stored serviceDeskPublicSignup as true.
    settingsPage.getAccessInternalOption.isSelected should be(true)
  }

  private def enablePublicSignupOnPortalThenConfirm(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAccessPublicOption.click()
    // Confirming the save also turns global signup on, as the backdoor check below asserts.
    settingsPage.saveThenConfirm()
    // Check that the service desk setting has been changed as well as the global portal setting.
    verifySettingValues(false, false, true, true)
    backdoor.abpBackdoorClient.isGlobalSignupEnabled should be(true)
  }

  private def enablePublicSignupOnPortalThenCancel(settingsPage: RequestSecuritySettingsPage): Unit = {
    // The confirm step left global signup on, so it is turned off again to bring the confirmation
    // step back.
    backdoor.abpBackdoorClient.disableGlobalSignup()
    product.getTester.getDriver.navigate.refresh()
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAccessPublicOption.click()
    settingsPage.getAgentAndCustomersOption.click()
    settingsPage.getAutocompleteOption.click()
    // After cancelling, the access choice is back on Internal. The two participant options clicked
    // above stay selected on the page. Saved values are not read here.
    settingsPage.saveThenCancel()
    settingsPage.getAccessInternalOption.isSelected should be(true)
    settingsPage.getAgentAndCustomersOption.isSelected should be(true)
    settingsPage.getAutocompleteOption.isSelected should be(true)
  }

  private def verifyAutocompleteOptionsAreEnabled(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getFullEmailOption.isEnabled should be(true)
    settingsPage.getAutocompleteOption.isEnabled should be(true)
  }

  /**
   * These options are expected to be disabled whenever Agent only is selected, as in the discard,
   * refresh and disable steps.
   */
  private def verifyAutocompleteOptionsAreDisabled(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getFullEmailOption.isEnabled should be(false)
    settingsPage.getAutocompleteOption.isEnabled should be(false)
  }

  private def verifyButtonsWhenSettingsAreChanged(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getSaveButton.isEnabled should be(true)
    settingsPage.getDiscardButton.isPresent should be(true)
  }

  /**
   * A disabled save button and no discard button mean the page holds no pending edits.
   */
  private def verifyButtonsWhenSettingsAreNotChanged(settingsPage: RequestSecuritySettingsPage): Unit = {
    settingsPage.getSaveButton.isEnabled should be(false)
    settingsPage.getDiscardButton.isPresent should be(false)
  }

  /**
   * Each call reads the saved settings afresh for KUDOS_KEY and compares all four flags. Callers
   * must pass the full expected state, not only the flag they changed.
   */
  private def verifySettingValues(manageEnabled: Boolean, autocompleteEnabled: Boolean,
                                  serviceDeskOpenAccess: Boolean, serviceDeskPublicSignup: Boolean): Unit = {
    val response = getRequestSecuritySettings(KUDOS_KEY)
    response.manageEnabled should be(manageEnabled)
    response.autocompleteEnabled should be(autocompleteEnabled)
    response.serviceDeskOpenAccess should be(serviceDeskOpenAccess)
    response.serviceDeskPublicSignup should be(serviceDeskPublicSignup)
  }
}
