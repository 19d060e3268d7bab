/*
 * Runs an admin browser test of incoming email channels against a mail server started for each
 * test. Before each test, the setup turns on the mock mail store, sets the `sd.fake.ondemand`
 * property, forces the email platform integration feature off, starts the mail server and adds two
 * channels. The test then logs in as Ashton, checks that each channel's connectivity test passes,
 * and deletes both channels. Afterwards, the teardown undoes the properties and the flag, stops
 * the server and closes any open dialogs.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.{EmailChannelAdminPage, EmailChannelRow}
import it.com.tormevex.servicedesk.data.constants.{SDIntegrationTestFeatureFlags, SDIntegrationTestMailStoreURLProvider}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, MailTestData, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import org.openqa.selenium.{By, WebElement}

import scala.collection.JavaConverters._

class TestEmailSettingsForAdmin extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with FailedTestScreenShot
  with MailSupport with MailTestData with ServiceDeskDataRestore with ABPLicenseEnabledData {

  before {
    backdoor.systemProperties.setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY, "true")
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)

    // Configure and start the smtp server
    val greenmail = configureAndStartSmtpServer()

    addUser(DEFAULT_EMAIL_USERNAME)
    addUser(SUPPORT_EMAIL_USERNAME)

    // Both channels use the same project and request type and point at the started server's IMAP
    // port, so their connectivity tests reach it; only this one has `sendEmail` enabled.
    backdoor.incomingEmailBackdoorClient.addEmailChannel(ONE_PROJECT_ID, ONE_IT_HELP_REQUEST_TYPE_ID, DEFAULT_EMAIL_USERNAME, imapPort = greenmail.getImap.getPort.toString, sendEmail = true)
    backdoor.incomingEmailBackdoorClient.addEmailChannel(ONE_PROJECT_ID, ONE_IT_HELP_REQUEST_TYPE_ID, SUPPORT_EMAIL_USERNAME, imapPort = greenmail.getImap.getPort.toString)
  }

  after {
    backdoor.systemProperties.unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY)
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)

    // The server is stopped before the page cleanup, so a failing click below cannot leave it
    // running.
    stopServer()

    // Click any visible cancel buttons left on the page
    val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
    // Only displayed buttons are clicked, because Selenium throws when clicking an element that is
    // not visible.
    cancelButtons.foreach {
      case cancelButton: WebElement if (cancelButton.isDisplayed) => cancelButton.click()
      case _ => /** do nothing **/
    }
  }

  /**
    * Test to verify :
    * 1. mail channel testing functionality for BTF and OnDemand channel
    * 2. delete functionality of BTF and OnDemand channel
    */
  emailTest("Ashton can test and delete mail channel") {

    val emailChannelAdminPage = login(ASHTON, ASHTON, classOf[EmailChannelAdminPage])
    val emailChannels: List[EmailChannelRow] = emailChannelAdminPage.getEmailChannelList
    // Two rows are expected, matching the two channels added in `before`.
    emailChannels.size should be(2)

    // Treating index 0 as the OnDemand channel and index 1 as the BTF channel relies on the order
    // in which the page lists the rows.
    val onDemandEmailChannel = emailChannels(0)
    onDemandEmailChannel.testMailChannelConnectivity()
    onDemandEmailChannel.getTestStatus should be(TEST_EMAIL_SUCCESS_MESSAGE)

    val btfEmailChannel = emailChannels(1)
    btfEmailChannel.testMailChannelConnectivity()
    btfEmailChannel.getTestStatus should be(TEST_EMAIL_SUCCESS_MESSAGE)

    onDemandEmailChannel.deleteMailChannel()
    btfEmailChannel.deleteMailChannel()

    // The list is read from the page again, so an empty result shows both deletions took effect.
    emailChannelAdminPage.getEmailChannelList.size should be(0)
  }
}
