/*
 * Browser-driven check that an admin can test one email channel, view its log and delete it. Setup
 * builds a project, starts a GreenMail server and adds the support user, then creates the channel
 * from the project's first request type; teardown turns off the mock environment and stops the
 * mail server.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.EmailChannelAdminPage
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{MailTestData, MailSupportScala, ServiceDeskWebDriverSupport, TestSetupSupport}
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class EmailSettingsForAdminWithJEPPTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with MailSupportScala
  with MailTestData
  with TestSetupSupport {
  before {
    val setup = createData(IntegrationTestSetupGenerator.aServiceDeskWithAdminUser())
    val project = setup.getProjectSetupResponses.get(0)
    val projectId = project.getProjectId
    // Converted with toInt so the value is the Int that addNewMailChannel is given below.
    val requestTypeId: Int = project.getRequestTypeResponses.get(0).getId.toInt

    enableOutgoingMailBackdoorClient()
    enableMockODEnvironment()
    // The server handle is kept so the channel created below is tied to it.
    val greenmail: GreenMail = configureAndStartSmtpServer()
    addUser(SUPPORT_EMAIL_USERNAME)
    addNewMailChannel(projectId, requestTypeId, SUPPORT_EMAIL_USERNAME, greenmail, isOnDemand = false)
  }

  after {
    disableMockODEnvironment()
    stopMailServerAndCloseWarnPopup(driver)
  }

  test("ADMIN can test, view log, and delete mail channels") {

    val emailChannelAdminPage: EmailChannelAdminPage = login(DefaultTestData.ADMIN, DefaultTestData.ADMIN, classOf[EmailChannelAdminPage])

    val emailChannels = emailChannelAdminPage.getEmailChannelList()
    // Setup adds one channel, so the list should hold just that one.
    emailChannels.size should be(1)

    val emailChannel = emailChannels(0)

    emailChannel.testMailChannelConnectivity()
    emailChannel.getTestStatus() should be(TEST_EMAIL_SUCCESS_MESSAGE_JEPP)

    val logDialog = emailChannel.viewLog()
    logDialog.hasContent should be(true)
    logDialog.clickCancel()

    emailChannel.deleteMailChannel()
    // The list is read from the page again, since emailChannels still holds the deleted entry.
    emailChannelAdminPage.getEmailChannelList().size should be(0)
  }
}
