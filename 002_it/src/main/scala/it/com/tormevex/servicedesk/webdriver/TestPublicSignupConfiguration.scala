/*
 * Browser tests check whether the customer portal's login page offers a sign-up link for each mix
 * of the global public sign-up setting and one project's own sign-up setting. Each test resets the
 * project's sign-up through the backdoor client. It then logs in as admin, sets both settings
 * through the admin pages, and clears cookies to act as an anonymous visitor. Finally it binds the
 * portal login page and looks for the element with class js-user-signup. Only the test with both
 * settings on expects the link to be present.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.pageobjects.elements.timeout.TimeoutType
import com.atlassian.servicedesk.admin.ServiceDeskConfigurationPage
import com.atlassian.servicedesk.agent.settings.RequestSecuritySettingsPage
import com.atlassian.servicedesk.agent.roles.CustomersRolePage
import com.atlassian.servicedesk.portal.PortalLoginPage
import it.com.tormevex.servicedesk.FailedTestScreenShot
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.openqa.selenium.By

class TestPublicSignupConfiguration extends ServiceDeskFunSuite
  with ServiceDeskWebDriverSupport
  with ServiceDeskDataRestore
  with FailedTestScreenShot
with ABPLicenseEnabledData {

  abpTest("Public sign up no global yes portal sign up") {
    // Each test starts with the project's sign-up off, so the outcome depends only on the settings
    // the test changes through the UI.
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)

    val serviceDeskCustomerPage: CustomersRolePage = login(ADMIN, ADMIN, classOf[CustomersRolePage], KUDOS_KEY)
    // The project toggle sits on different pages depending on the customers page's view: the
    // legacy view has its own switch, otherwise the public or internal access option on the
    // request security settings page is used.
    if (serviceDeskCustomerPage.isLegacyView) {
      serviceDeskCustomerPage.turnPublicSignUpOn()
    } else {
      val requestSecuritySettingsPage = login(ADMIN, ADMIN, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
      requestSecuritySettingsPage.getAccessPublicOption.click
      // This test saves with saveThenConfirm and sets the project before the global setting, which
      // it then turns off through a dialog, unlike the other three tests.
      requestSecuritySettingsPage.saveThenConfirm
    }

    val globalConfigPage = login(ADMIN, ADMIN, classOf[ServiceDeskConfigurationPage])
    globalConfigPage.turnOffPublicSignupDialog()

    // Deleting cookies ends the admin session, so the portal below is loaded as an anonymous user
    // would see it.
    dropSession()

    val portalLoginPage: PortalLoginPage = product.getPageBinder().navigateToAndBind(classOf[PortalLoginPage], KUDOS_PORTAL_KEY)
    // Absence is checked with the UI_ACTION timeout, while the one test that expects the link
    // waits with DEFAULT.
    assert(!portalLoginPage.signupHint.find(By.className("js-user-signup"), TimeoutType.UI_ACTION).isPresent)
  }

  abpTest("Public sign up no global no portal sign up") {
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)

    val globalConfigPage = login(ADMIN, ADMIN, classOf[ServiceDeskConfigurationPage])
    globalConfigPage.turnOffPublicSignup()

    val serviceDeskCustomerPage: CustomersRolePage = login(ADMIN, ADMIN, classOf[CustomersRolePage], KUDOS_KEY)
    if (serviceDeskCustomerPage.isLegacyView) {
      serviceDeskCustomerPage.turnPublicSignUpOff()
    } else {
      val requestSecuritySettingsPage = login(ADMIN, ADMIN, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
      requestSecuritySettingsPage.getAccessInternalOption.click
      requestSecuritySettingsPage.save
    }
    // Without this, the portal page would load with the admin still logged in rather than as an
    // anonymous visitor.
    dropSession()

    val portalLoginPage: PortalLoginPage = product.getPageBinder().navigateToAndBind(classOf[PortalLoginPage], KUDOS_PORTAL_KEY)
    assert(!portalLoginPage.signupHint.find(By.className("js-user-signup"), TimeoutType.UI_ACTION).isPresent)
  }

  abpTest("Public sign up yes global yes portal sign up") {
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)

    val globalConfigPage = login(ADMIN, ADMIN, classOf[ServiceDeskConfigurationPage])
    globalConfigPage.turnOnPublicSignup()

    val serviceDeskCustomerPage: CustomersRolePage = login(ADMIN, ADMIN, classOf[CustomersRolePage], KUDOS_KEY)
    if (serviceDeskCustomerPage.isLegacyView) {
      serviceDeskCustomerPage.turnPublicSignUpOn()
    } else {
      val requestSecuritySettingsPage = login(ADMIN, ADMIN, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
      requestSecuritySettingsPage.getAccessPublicOption.click
      requestSecuritySettingsPage.save
    }
    dropSession()

    val portalLoginPage: PortalLoginPage = product.getPageBinder().navigateToAndBind(classOf[PortalLoginPage], KUDOS_PORTAL_KEY)
    // Global and project sign-up are both on here, the only combination where the link must
    // appear.
    assert(portalLoginPage.signupHint.find(By.className("js-user-signup"), TimeoutType.DEFAULT).isPresent)
  }

  abpTest("Public sign up yes global no portal sign up") {
    backdoor.abpBackdoorClient.disablePublicSignUp(KUDOS_PROJECT_ID)

    val globalConfigPage = login(ADMIN, ADMIN, classOf[ServiceDeskConfigurationPage])
    globalConfigPage.turnOnPublicSignup()

    val serviceDeskCustomerPage: CustomersRolePage = login(ADMIN, ADMIN, classOf[CustomersRolePage], KUDOS_KEY)
    if (serviceDeskCustomerPage.isLegacyView) {
      serviceDeskCustomerPage.turnPublicSignUpOff()
    } else {
      val requestSecuritySettingsPage = login(ADMIN, ADMIN, classOf[RequestSecuritySettingsPage], KUDOS_KEY)
      requestSecuritySettingsPage.getAccessInternalOption.click
      requestSecuritySettingsPage.save
    }
    dropSession()

    val portalLoginPage: PortalLoginPage = product.getPageBinder().navigateToAndBind(classOf[PortalLoginPage], KUDOS_PORTAL_KEY)
    assert(!portalLoginPage.signupHint.find(By.className("js-user-signup"), TimeoutType.UI_ACTION).isPresent)
  }

  /**
   * Clears every cookie on the shared driver, logging the admin out without visiting a logout
   * page; later logins in the same test start a fresh session.
   */
  private def dropSession(): Unit = {
    product.getTester.getDriver.manage.deleteAllCookies()
  }
}
