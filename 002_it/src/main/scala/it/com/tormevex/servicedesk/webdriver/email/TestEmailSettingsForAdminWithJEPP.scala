/*
 * Drives the admin email channel page in a browser against a locally started mail server. Before
 * each test, system properties switch to a mock mail store and a simulated cloud run, a feature
 * flag is forced on, and a channel is added for the support user on the server's IMAP port. The
 * test then uses the page's connectivity check, log dialog and delete. Afterwards the properties
 * are unset, the server is stopped and any visible dialogs are cancelled.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.EmailChannelAdminPage
import it.com.tormevex.servicedesk.data.constants.{SDIntegrationTestFeatureFlags, SDIntegrationTestMailStoreURLProvider}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.{MailSupport, MailTestData, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import org.openqa.selenium.{By, WebElement}

import scala.collection.JavaConverters._

class TestEmailSettingsForAdminWithJEPP
        extends ServiceDeskFunSuite
                with ServiceDeskWebDriverSupport
                with FailedTestScreenShot
                with MailSupport
                with MailTestData
                with ServiceDeskDataRestore
                with ABPLicenseEnabledData {

    before {
        backdoor.systemProperties().setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY, "true")
        backdoor.systemProperties().setProperty("sd.fake.ondemand", "true") //simulate cloud run
        var greenmail = configureAndStartSmtpServer()
        backdoor.sdFeatureControl.forceEnableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
        addUser(SUPPORT_EMAIL_USERNAME)
        // The channel is given the port the server actually bound, so it can only be added after
        // the server has started.
        backdoor.incomingEmailBackdoorClient.addEmailChannel(ONE_PROJECT_ID, ONE_IT_HELP_REQUEST_TYPE_ID, SUPPORT_EMAIL_USERNAME, port = greenmail.getImap.getPort.toString)
    }

    after {
        backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
        backdoor.systemProperties().unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY)
        stopServer()
        //Remove any open dialogs.
        val cancelButtons = driver.findElements(By.className("cancel")).asScala.toList
        // Selenium rejects clicks on hidden elements, so only displayed cancel buttons are
        // clicked.
        for(cancelButton: WebElement <- cancelButtons) {
            if(cancelButton.isDisplayed) {
                cancelButton.click()
            }
        }
    }

    emailTest("Ashton can test, view log, and delete mail channels") {
        // login as Ashton (admin) and go to email channel admin config
        val emailChannelAdminPage = login(ASHTON, ASHTON, classOf[EmailChannelAdminPage])
        //there should be one channel from test data
        val emailChannels = emailChannelAdminPage.getEmailChannelList()
        // Exactly one channel is expected, the one that setup added.
        emailChannels.size should be(1)
        //click and Wait for the log dialog.Verify the content of log dialog
        val emailChannel = emailChannels(0)
        // The check connects to the local server, so its success depends on setup having started
        // it.
        emailChannel.testMailChannelConnectivity()
        emailChannel.getTestStatus() should be(TEST_EMAIL_SUCCESS_MESSAGE)
        val logDialog = emailChannel.viewLog()
        logDialog.hasContent() should be(true)
        logDialog.clickCancel()
        // Deleting the only channel should leave the re-read list empty.
        emailChannel.deleteMailChannel()
        emailChannelAdminPage.getEmailChannelList().size should be(0)
    }

}
