/*
 * Integration tests for the REST endpoints that add, update, delete and turn off incoming email
 * settings for one project, each run against a GreenMail server started fresh for that test. The
 * before hook starts the server, adds two users and builds two invalid requests. The after hook
 * clears the mock mail store, unsets both system properties and stops the server, so no test sees
 * another's state. Tests marked BTF use the local POP3 server directly. Tests marked OD first call
 * setUpOnDemandEnv, then check mail server ids, handler availability and mailbox existence through
 * backdoor clients.
 */
package it.com.tormevex.servicedesk.rest

import com.icegreen.greenmail.util.GreenMail
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.fixtures.{MailSupport, ServiceDeskWebDriverSupport}
import it.com.tormevex.servicedesk.client.{EmailChannelClient, ODMailStoreClient}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.json.models._
import it.com.tormevex.servicedesk.matchers.EmailSettingsMatcher

class EmailChannelResourceTest
    extends ServiceDeskFunSuite
        with MailSupport
        with ODMailStoreClient
        with ServiceDeskWebDriverSupport
        with EmailChannelClient
        with ServiceDeskDataRestore
        with ABPLicenseEnabledData with ServiceDeskTestMatcher with EmailSettingsMatcher {

  /**
   * Null until the before hook runs, and validSettingRequest reads its POP3 protocol and port, so
   * valid requests can only be built inside a test.
   */
  private var greenmail: GreenMail = null
  /**
   * Rejected because its fourth field is empty; every other field matches the first user's valid
   * request.
   */
  private var invalidSettingRequest1: AddEmailSettingRequest = null
  /**
   * Rejected because its email address is empty.
   */
  private var invalidSettingRequest2: AddEmailSettingRequest = null

  before {
    greenmail = configureAndStartSmtpServer()
    val users = List(("ashton@localhost", "ashton", "ashton"), ("patricia@localhost", "patricia", "patricia"))
    addUsers(users)

    invalidSettingRequest1 = AddEmailSettingRequest("ashton@localhost", 4, "ashton", "", "pop3", "pop.gmail.com", 995)
    invalidSettingRequest2 = AddEmailSettingRequest("", 4, "ashton", "ashton", "pop3", "pop.gmail.com", 995)
  }

  /**
   * A def rather than a val, so each call reads the current test's server; only the protocol and
   * port come from GreenMail, while the host stays fixed.
   */
  def validSettingRequest: AddEmailSettingRequest = {
    AddEmailSettingRequest("ashton@localhost", 4, "ashton", "ashton", greenmail.getPop3.getProtocol, "pop.gmail.com", greenmail.getPop3.getPort)
  }

  after {
    cleanUpMockMailStore()
    backdoor.systemProperties.unsetProperty("sd.od.mail.store.mock.run")
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    stopServer()
  }

  /**
   * Order matters: the store is cleared and both flags are set before turnOnEmailForOnDemand,
   * which must then report exactly one incoming email. That entry is returned so callers can look
   * up its mail server id.
   */
  private def setUpOnDemandEnv(): HandlerDetailResponse = {
    cleanUpMockMailStore()
    backdoor.systemProperties.setProperty("sd.od.mail.store.mock.run", "true")
    backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")
    val createEmailPageResponse = turnOnEmailForOnDemand(ONE_KEY)
    createEmailPageResponse.incomingEmails.length should be (1)
    createEmailPageResponse.incomingEmails.head
  }

  /** **********************************************
    * ADD CUSTOM EMAIL SETTINGS
    * **********************************************/

  emailTest("Add custom email settings") {
    rest.asAshton

    //create an email setting should be successful
    createNewEmail(ONE_KEY, validSettingRequest)

    //create the same email should return 400
    createNewEmailWithFailure(ONE_KEY, validSettingRequest, 400)
  }

  emailTest("Test Invalid Setting Requests") {
    // Uses an unknown protocol name, with all other fields valid, so the protocol is the only
    // reason for rejection.
    val invalidSettingRequest3 = AddEmailSettingRequest("ashton@localhost", 4, "ashton", "ashton", "weirdProtocol", "pop.gmail.com", 995)
    createNewEmailWithFailure(ONE_KEY, invalidSettingRequest1, 400)
    createNewEmailWithFailure(ONE_KEY, invalidSettingRequest2, 400)
    createNewEmailWithFailure(ONE_KEY, invalidSettingRequest3, 400)
  }

  emailTest ("test create email setting permission") {
    rest.asPatricia

    // The second user lacks the rights to add a setting, and the endpoint answers 400 rather than
    // a separate permission status.
    createNewEmailWithFailure(ONE_KEY, validSettingRequest, 400)
  }

  emailTest ("Get request type for add email setting dialog") {
    rest.asPatricia

    val dialogInfo = getAddDialogInfo(ONE_KEY)
    // Checks only the first listed request type, so this assertion depends on the order in the
    // restored data.
    dialogInfo.requestTypes(0) should beLike (EmailSettingRequestTypeResponse(4, "Get IT help", 27, 1))
  }

  emailTest ("Turn off email setting - BTF") {
    rest.asAshton

    //create a new email setting first
    createNewEmail(ONE_KEY, validSettingRequest)

    val emailSettingList = turnOffEmailSetup(ONE_KEY)
    emailSettingList.incomingEmails.size should be (0)

    //turn off email setup when there is no email is valid
    turnOffEmailSetup(ONE_KEY)

    // The setting is created again so the next failure is caused by missing rights, not by having
    // nothing to turn off.
    createNewEmail(ONE_KEY, validSettingRequest)

    rest.asPatricia

    //turn off email setup without project admin permission shoud be failure
    turnOffEmailSetupWithFailture(ONE_KEY, 400)
  }

  emailTest ("Test delete email setting - OD"){
    rest.asAshton
    // create an email
    val firstEmailResponse = setUpOnDemandEnv
    // A lookup result of 0L means no mail server exists for the setting; the same sentinel is
    // checked after deletion.
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.id)
    id should not be (0L)

    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(id) should be (true)
    checkMailboxOrAliasExists(firstEmailResponse.emailAddress) should be (true)
    // the mail server with same id should not exist
    deleteEmailSetting(ONE_KEY, firstEmailResponse.id)
    backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.id) should be (0L)
    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(id) should be (false)
    checkMailboxOrAliasExists(validSettingRequest.emailAddress) should be (false)
  }

  emailTest ("Change email setting - OD"){
    rest.asAshton
    val firstEmailResponse = setUpOnDemandEnv
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.id)
    id should not be (0L)

    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(id) should be (true)
    checkMailboxOrAliasExists(firstEmailResponse.emailAddress) should be (true)

    // Only the id, the new address and 4L are set; the remaining optional fields are None.
    val updatedEmailSetting = updateEmailSetting(ONE_KEY, firstEmailResponse.id,
      UpdateEmailSettingRequest(Some(firstEmailResponse.id), Some("newEmail@localhost"), Some(4L), None, None, None, None, None))
    // The id is read from the update's response, so the test still passes if the update yields a
    // different mail server.
    val newId = backdoor.incomingEmailBackdoorClient.getMailServerId(updatedEmailSetting.id)
    newId should not be (0L)
    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(newId) should be (true)
    checkMailboxOrAliasExists(updatedEmailSetting.emailAddress) should be (true)
  }

  emailTest ("Turn off email setting - OD"){
    rest.asAshton
    val firstEmailResponse = setUpOnDemandEnv
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.id)
    id should not be (0L)

    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(id) should be (true)
    checkMailboxOrAliasExists(firstEmailResponse.emailAddress) should be (true)

    turnOffEmailSetup(ONE_KEY)
    // Turning off in this mode removes the mail server and its handler, just as deletion does.
    backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.id) should be (0L)
    backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(id) should be (false)
    checkMailboxOrAliasExists(validSettingRequest.emailAddress) should be (false)
  }
}
