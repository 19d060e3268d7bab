/*
 * Browser-driven integration tests for the customer portal cover the request journey, profile
 * editing, password changes and their validation, URL rewriting between path and hash modes, and
 * redirects under the identity-provider integration. The before hook turns on the shared-portals
 * flag and clears the saved allow-unassigned value. The after hook undoes every property, dark
 * feature, flag and localStorage entry that any test may set, so each test starts from the same
 * state. Tests that change the allow-unassigned option store its old value in allowUnassigned
 * first, and the after hook writes it back. runCustomerJourney is shared by the push-state and
 * hash-mode journeys, which differ only in the URL form they expect at the end.
 */
package it.com.tormevex.servicedesk.webdriver

import java.net.URLDecoder

import com.atlassian.servicedesk.portal._
import com.atlassian.servicedesk.portal.features.{ChangePasswordDialog, PortalHeader, UserDropdown}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.{SDIntegrationTestDarkFeatureNames, SDIntegrationTestFeatureFlags}
import it.com.tormevex.servicedesk.data.restore.DeprecatedServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import org.apache.commons.lang.RandomStringUtils
import org.openqa.selenium.Keys

class TestCustomerPortal extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with RequestGroupsTestData
  with DeprecatedServiceDeskDataRestore
  with TestConstants {

  /**
   * The localStorage key read by the portal page; setting it to 'true' makes the portal use
   * '#'-style URLs, as the hash-mode tests expect.
   */
  val urlModeKey = "cv-hash-mode"

  /**
   * Starts as null because of `_`, and the before hook replaces it with None before any test body
   * runs; a test stores Some(old value) here only when it overwrites the option.
   */
  private var allowUnassigned: Option[Boolean] = _

  before {
    allowUnassigned = None
    backdoor.sdFeatureControl().enableSDFeature(SDIntegrationTestFeatureFlags.SHARED_PORTALS_REDO)
  }

  after {
    backdoor.sdFeatureControl().resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.SHARED_PORTALS_REDO)
    // Clears hash mode so a later test gets push-state URLs again even if this one called
    // disablePushState.
    product.getTester.getDriver.executeScript(s"localStorage.removeItem('$urlModeKey')")
    // Unsetting properties that a test never set is allowed, so the hook can clear all of them
    // unconditionally.
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    backdoor.systemProperties().unsetProperty("aid.remote.location")
    backdoor.systemProperties().unsetProperty("sd.fake.password.policy.score")
    backdoor.darkFeatures().disableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)
    backdoor.sdFeatureControl().forceDisableSDFeature(SDIntegrationTestFeatureFlags.ADVANCE_PORTAL_BRANDING)

    // Restore the allow-unassigned option if a test changed it
    allowUnassigned foreach { allow =>
      // Runs only when a test stored Some, so tests that never touched the option leave it as it
      // was.
      backdoor.applicationProperties().setOption("jira.option.allowunassigned", allow)
    }
  }

  private def disablePushState(): Unit = {
    // The page load comes first so the script runs on the product's origin; localStorage is per
    // origin, so the key must be written there for the portal to see it.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/secure/AboutPage.jspa")
    product.getTester.getDriver.executeScript(s"localStorage.setItem('$urlModeKey', 'true')")
  }

  test("Customer journey") {
    // The current value is captured before it is overwritten, so the after hook can restore it.
    allowUnassigned = Some(backdoor.applicationProperties().getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties().setOption("jira.option.allowunassigned", true)

    runCustomerJourney()

    // With push state on, the journey must finish on a path URL that has no '#'.
    product.getTester.getDriver.getCurrentUrl.contains("#") should be(false)
  }

  test("Update user profile") {

    login(RonaldUser._1, RonaldUser._2, classOf[SharedPortalPage])
    val header = product.getPageBinder.bind(classOf[PortalHeader])
    val profile = header.getUserDropdown.clickProfile(classOf[ProfilePage])

    // On the profile page the breadcrumb holds only the help-center root.
    profile.getBreadcrumbItems should be(List("Help Center"))

    profile
      .editProfile()
      .setName("Beyonce")
      .setEmail("test.customer@example.com")
      .setRegion("Asia")
      .setTimezone("Gaza")
      .save()

    profile.getTitle should be("Beyonce")
    profile.getName should be("Beyonce")
    profile.getEmail should be("test.customer@example.com")
    // The region and zone chosen above, Asia and Gaza, show up in the rendered label with their
    // offset, here "(GMT+02:00) Gaza".
    profile.getTimezone should be("(GMT+02:00) Gaza")
  }

  test("Change user password") {
    // Saving the empty dialog right away triggers the first validation message; each later step
    // fills one more field, so errors appear in the order current, new, re-type, match.
    val dialog: ChangePasswordDialog = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage]).changePassword().save()

    // Validations
    dialog.getError should be("You must type your current password")
    dialog.setCurrent("blah").save()
    dialog.getError should be("Password is incorrect")
    dialog.setCurrent("ronald").save()
    dialog.getError should be("You must specify a new password")
    // Entering the correct current password a second time leaves the error unchanged, because the
    // new password is still missing.
    dialog.setCurrent("ronald").save()
    dialog.getError should be("You must specify a new password")
    dialog.setPassword("ronald2").save()
    dialog.getError should be("You must re-type the new password")
    dialog.setConfirm("ronald3").save()
    dialog.getError should be("Passwords do not match")

    dialog.setConfirm("ronald2").save()
    // The dialog closes only once every field passes.
    dialog.isVisible should be(false)

    val loginPage = product.getPageBinder.bind(classOf[UserDropdown]).clickLogout("1")
    // Logging in with "ronald2" proves the new password was stored.
    loginPage.login("ronald", "ronald2", classOf[ProfilePage])
    val p2 = product.goTo(classOf[ProfilePage])
    val d2 = p2.changePassword()

    // Sets the password back to the one in RonaldUser, since later tests log in with those
    // credentials.
    d2.setCurrent("ronald2").setPassword("ronald").setConfirm("ronald").save()
    d2.isVisible should be(false)
  }

  test("OnDemand password policy enables/disables submit button as expected") {

    // Fake OnDemand with a fixed password policy score
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    // With a fake score of 1, the dialog shows the strength warning for some of the values below,
    // and save stays disabled whenever any error is listed.
    backdoor.systemProperties().setProperty("sd.fake.password.policy.score", "1")

    val dialog = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage]).changePassword()

    dialog.setPassword("a")
    dialog.getAllErrors() shouldEventually be(Set("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters.",
      "Password may not be empty."))
    dialog.isSaveEnabled() should be(false)

    // "a" followed by a backspace leaves the field empty, so only the empty-field message remains.
    dialog.setPassword("a" + Keys.BACK_SPACE, true)
    dialog.getAllErrors() shouldEventually be(Set("Password may not be empty."))
    dialog.isSaveEnabled() should be(false)

    // 129 characters is one more than the 128 limit, which brings up the length message.
    dialog.setPassword(RandomStringUtils.randomAlphanumeric(129), true)
    dialog.getAllErrors()  shouldEventually be(Set("Password may not contain more than 128 characters.", "Password may not be empty."))
    dialog.isSaveEnabled() should be(false)

    dialog.setPassword("ronal3?0", true)
    dialog.getAllErrors()  shouldEventually be(Set("Password may not be empty."))
    dialog.isSaveEnabled() should be(false)

    dialog.setPassword("ronald3?0", true)
    dialog.getAllErrors()  shouldEventually be(Set("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters.",
      "Password may not be empty."))
    dialog.isSaveEnabled() should be(false)

    // Putting a value in the confirm field removes the empty-field message and adds the mismatch
    // message instead.
    dialog.setConfirm("ronaldSD3d3302", true)
    dialog.getAllErrors() shouldEventually be(Set("Use a more secure password, for example, one that has a combination of uppercase and lowercase characters, numbers and special characters.",
      "Passwords do not match"))
    dialog.isSaveEnabled() should be(false)

    dialog.setPassword("ronalSD3d330", true)
    dialog.getError() shouldEventually be("Passwords do not match")
    dialog.isSaveEnabled() should be(false)

    // Password and confirm now match, and no strength warning is expected, so save becomes
    // enabled.
    dialog.setConfirm("ronalSD3d330", true)
    dialog.isSaveEnabled() shouldEventually be(true)

    // A confirm value that differs by one trailing character disables save again.
    dialog.setConfirm("ronalSD3d3301", true)
    dialog.getError() shouldEventually be("Passwords do not match")
    dialog.isSaveEnabled() should be(false)

    // Setting the password to the new confirm value makes them match, which enables save again.
    dialog.setPassword("ronalSD3d3301", true)
    dialog.isSaveEnabled() shouldEventually be(true)
  }



  test("Customer journey for non push state") {
    allowUnassigned = Some(backdoor.applicationProperties().getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties().setOption("jira.option.allowunassigned", true)

    disablePushState()

    runCustomerJourney()
    // In hash mode the journey ends on a URL that contains '#'.
    product.getTester.getDriver.getCurrentUrl.contains("#") should be(true)
  }

  test("Url rewrite for non push state") {
    disablePushState()
    login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage])
    // A path-style URL is requested while hash mode is on; binding the create page waits for
    // portal 2, request type 5, before checking the rewrite.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/servicedesk/customer/portal/2/create/5")

    product.getPageBinder.bind(classOf[CreateRequestPage], "2", "5")

    product.getTester.getDriver.getCurrentUrl shouldEventually endWith("servicedesk/customer#portal/2/create/5")
  }

  test("Url rewrite for push state") {
    login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage])
    // The reverse case: a '#'-style URL with push state on is rewritten to the path form.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/servicedesk/customer#portal/2/create/5")

    product.getPageBinder.bind(classOf[CreateRequestPage], "2", "5")

    product.getTester.getDriver.getCurrentUrl shouldEventually endWith("servicedesk/customer/portal/2/create/5")
  }

  test("Atlassian ID logout redirects correctly") {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage])
    val href = product.getPageBinder.bind(classOf[UserDropdown]).getAtlassianIdLogoutHref()
    href should include("/logout?dest-url=http")

    URLDecoder.decode(href, "UTF-8") should endWith("/servicedesk/customer/user/login")
  }

  test("Change Atlassian ID user password redirects correctly") {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("aid.remote.location", "http://id.identity-provider.example")
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    val portalPage: ProfilePage = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage])

    portalPage.atlassianIdChangePasswordRedirect()

    product.getTester.getDriver.getCurrentUrl shouldEventually
      startWith("http://id.identity-provider.example/profile/change-password.action?mode=cloud&continue=http")
    // The continue parameter, once decoded, points back to the portal profile page.
    URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8") shouldEventually endWith ("/user/profile")
  }

  test("Change Atlassian ID user name redirects correctly") {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("aid.remote.location", "http://id.identity-provider.example")
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    val portalPage: ProfilePage = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage]).editProfile()

    portalPage.atlassianIdChangeNameRedirect()

    product.getTester.getDriver.getCurrentUrl shouldEventually
      startWith("http://id.identity-provider.example/profile/profile.action?mode=cloud&continue=http")
    URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8") shouldEventually endWith ("/user/profile")
  }

  test("Change Atlassian ID user avatar redirects correctly") {
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("aid.remote.location", "http://id.identity-provider.example")
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    val portalPage: ProfilePage = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage]).editProfile()

    portalPage.atlassianIdChangeAvatarRedirect()

    product.getTester.getDriver.getCurrentUrl shouldEventually
      startWith("http://id.identity-provider.example/profile/profile.action?mode=cloud&continue=http")
    // For the avatar change, the return URL also carries the #edit-avatar fragment.
    URLDecoder.decode(product.getTester.getDriver.getCurrentUrl, "UTF-8") shouldEventually endWith ("/user/profile#edit-avatar")
  }

  test("Atlassian ID always uses email address") {
    val portalPage: ProfilePage = login(RonaldUser._1, RonaldUser._2, classOf[ProfilePage])
    // Before the properties are set, the login shown is the username.
    portalPage.getLoginWith() should be("ronald")

    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    backdoor.systemProperties().setProperty("aid.remote.location", "http://id.identity-provider.example")
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.ATLASSIAN_ID_INTEGRATION)

    val portalPageAid: ProfilePage = product.goTo(classOf[ProfilePage])
    // After the integration is on, the same profile reports the email address; in edit mode a note
    // is shown and the email field is read-only.
    portalPageAid.getLoginWith() should be("ronald@example.com")
    val portalPageAidEdit: ProfilePage = portalPageAid.editProfile()
    portalPageAidEdit.isProfileNotePresent() should be(true)
    portalPageAidEdit.isEmailFieldReadOnly() should be(true)
  }

  private def runCustomerJourney(): Unit = {
    val sharedPortalPage =
      product.getPageBinder.navigateToAndBind(classOf[CustomerLoginPage])
        .login(RonaldUser._1, RonaldUser._2, classOf[SharedPortalPage])

    val mainPortalPage = sharedPortalPage.selectPortal("1")

    mainPortalPage.getBreadcrumbItems should be(List("Help Center"))
    mainPortalPage.getGroups should be(List("12345", "General", "group1", "hello"))

    val createRequestPage: CreateRequestPage = mainPortalPage.selectGroup("hello").selectRequestType("Bug - Quick")
    createRequestPage.getBreadcrumbItems should be(List("Help Center", "HelpDesk"))
    // Submitting with no summary returns a map from field id to its error, which must hold exactly
    // the summary error.
    createRequestPage.submitExpectingError() should be(Map("summary" -> "Please provide a valid value for field 'What do you need?'"))
    createRequestPage.typeValueInField("summary", "Lorem ipsum")

    val requestDetailsPage = createRequestPage.submit("1")

    product.getPageBinder.bind(classOf[PortalHeader]).getMyRequestCount should be(1)
    requestDetailsPage.getBreadcrumbItems should be(List("Help Center", "HelpDesk"))
    requestDetailsPage.getSummaryText should include("Lorem ipsum")

    val myRequestsPage = requestDetailsPage.goToMyRequests()
    myRequestsPage.getBreadcrumbItems should be(List("Help Center"))
    myRequestsPage.getRequestSummaries should be(List("Lorem ipsum"))

    myRequestsPage.search("blah")
    // "blah" matches no summary, so the filtered list is empty.
    myRequestsPage.getRequestSummaries should be(List())

  }

}
