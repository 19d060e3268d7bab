/*
 * Browser-driven integration test in which an admin turns on incoming email for two service desk
 * projects under a mocked OnDemand environment, renames a mailbox alias and adds a custom IMAP
 * mailbox. Before each test, two fresh service desks are created, outgoing mail is enabled, the
 * mock mail store is emptied, the mock environment is switched on and a GreenMail server is
 * started with the accounts in users. The after block switches the mock environment off, empties
 * the store again and stops the mail server.
 */
package it.com.tormevex.servicedesk.webdriver.email

import com.atlassian.servicedesk.agent.incomingemail.IncomingEmailSetupPage
import it.com.tormevex.servicedesk.client.ODMailStoreClient
import com.atlassian.servicedesk.webtest.client.{ServiceDeskAdminClient}
import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk.fixtures._
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator, MailAccount}
import it.com.tormevex.servicedesk.{IncomingEmailTag, ServiceDeskFunSuite}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider

@RunWith(classOf[JUnitRunner])
class OnDemandIncomingEmailWithJEPPTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebDriverSupport
  with MailSupportScala with MailTestData with TestSetupSupport with ServiceDeskAdminClient with ODMailStoreClient {

  private val ADMIN_EMAIL_AT_LOCAL = "admin@localhost"

  /**
   * Accounts the GreenMail server is started with; the admin entry's address and credentials are
   * the ones the test later enters for the custom IMAP mailbox.
   */
  private val users: List[MailAccount] = List(
    new MailAccount(ADMIN_EMAIL_AT_LOCAL, DefaultTestData.ADMIN, DefaultTestData.ADMIN),
    //for support mailbox
    new MailAccount(s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "password"),
    new MailAccount(s"helpdesk@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", s"helpdesk@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "password"))

  /**
   * These three fields stay unset until the before block runs, so they are only valid inside a
   * test.
   */
  private var greenmail: GreenMail = _
  private var projectKey1: String = _
  private var projectKey2: String = _

  before {
    val setup = createData(IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser)
    // The projects are read by position from the setup response, and the test relies on that order
    // for the default addresses it expects.
    projectKey1 = setup.getProjectSetupResponses.get(0).getProjectKey
    projectKey2 = setup.getProjectSetupResponses.get(1).getProjectKey
    enableOutgoingMailBackdoorClient
    cleanUpMockMailStore
    enableMockODEnvironment

    greenmail = startMockMailServerForTesting(users)
  }

  after {
    disableMockODEnvironment
    cleanUpMockMailStore
    stopMailServerAndCloseWarnPopup(driver)
  }

  test("admin turns on email setting for OnDemand projects", IncomingEmailTag) {
    var incomingEmailSetupPageOfProjectOne = goToProjectIncomingEmailSetup(projectKey1)
    incomingEmailSetupPageOfProjectOne.invokeTurnOnForOnDemand()
    // shouldEventually retries the check rather than reading the list once, because the address
    // list may not appear straight after turning email on.
    incomingEmailSetupPageOfProjectOne.getEmailAddressList shouldEventually be(List(s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}"))
    incomingEmailSetupPageOfProjectOne.getRequestTypeList should be(List(DefaultTestData.ONE_IT_HELP_REQUEST_TYPE_NAME))

    val incomingEmailSetupPageOfProjectHelpDesk: IncomingEmailSetupPage = goToProjectIncomingEmailSetup(projectKey2)
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOnForOnDemand()
    // The second project's default address comes from its lowercased key, so a key of HD would
    // give hd@ plus the mock host.
    incomingEmailSetupPageOfProjectHelpDesk.getEmailAddressList shouldEventually be(List(s"${projectKey2.toLowerCase}@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}"))
    incomingEmailSetupPageOfProjectHelpDesk.invokeTurnOffEmailSetting()

    // Navigating again gives a fresh page object for project one after work on project two.
    incomingEmailSetupPageOfProjectOne = goToProjectIncomingEmailSetup(projectKey1)
    incomingEmailSetupPageOfProjectOne.quickChangeAliasByEmailAddress(s"support@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", "newalias")
    incomingEmailSetupPageOfProjectOne.getEmailAddressList should be(List(s"newalias@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}"))
    // Points the custom setting at the local GreenMail IMAP protocol and port.
    incomingEmailSetupPageOfProjectOne.invokeAddCustomEmailSetting(ADMIN_EMAIL_AT_LOCAL, DefaultTestData.ADMIN, DefaultTestData.ADMIN, greenmail.getImap.getProtocol, "localhost", greenmail.getImap.getPort.toString, DefaultTestData.ONE_IT_HELP_REQUEST_TYPE_NAME)
    incomingEmailSetupPageOfProjectOne.getEmailAddressList should be(List(s"newalias@${SDIntegrationTestMailStoreURLProvider.MOCK_HOST_NAME}", ADMIN_EMAIL_AT_LOCAL))
    incomingEmailSetupPageOfProjectOne.invokeTurnOffEmailSetting()
  }
}
