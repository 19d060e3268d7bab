/*
 * Browser test that turns on a site-wide dark feature, logs an agent in through the login page and
 * then binds the dashboard page object.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.DashboardPage
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestDarkFeatureNames
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

/**
  * Test agent login flow using WebDriver.
  */
class TestAgentLogin extends ServiceDeskFunSuite with ServiceDeskWithMailSupportDataRestore with ServiceDeskWebDriverSupport
  with FailedTestScreenShot with ABPLicenseEnabledData {

  before {
    // Runs before each test, so the feature flag is already on when the login happens.
    backdoor.darkFeatures().enableForSite(SDIntegrationTestDarkFeatureNames.JIRA_FIRST_USE_FLOW)
  }

  abpTest("Test create 'Welcome to Service Desk' project") {

    // login as agent
    product.gotoLoginPage().loginAndGoToHome("patricia", "patricia")
    // Binding the dashboard page object is the only check here; the test has no separate
    // assertion.
    product.getPageBinder.bind(classOf[DashboardPage])
  }

}
