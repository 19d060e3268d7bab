package it.com.tormevex.servicedesk.rest.email

import com.atlassian.servicedesk.webtest.client.ODMailStoreClient
import com.atlassian.servicedesk.webtest.json.models.emailsettings._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, OutgoingMailEnabled, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class EmailChannelODResourceTest extends ServiceDeskFunSuite
  with RestSupport
  with OutgoingMailEnabled
  with ODMailStoreClient
  with BasicTestSetup
  with ServiceDeskTestMatcher {

  def validSettingRequest: AddEmailSettingRequest = {
    val addEmailSettingRequest: AddEmailSettingRequest = new AddEmailSettingRequest()
    addEmailSettingRequest.setEmailAddress("helpdesk@localhost")
    addEmailSettingRequest.setRequestTypeId(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId)
    addEmailSettingRequest.setUsername(ADMIN_FOR_PROJECT_ONE)
    addEmailSettingRequest.setPassword(ADMIN_FOR_PROJECT_ONE)
    addEmailSettingRequest.setProtocol(greenMail.getPop3.getProtocol)
    addEmailSettingRequest.setHost("pop.gmail.com")
    addEmailSettingRequest.setPort(greenMail.getPop3.getPort)
    addEmailSettingRequest
  }

  // Switches on the mocked OnDemand mail store and turns on email for project one, returning its only handler
  private def setUpOnDemandEnv(): HandlerDetailResponse = {
    // Clears mailboxes left by earlier runs, so the mailbox-exists checks below can only pass for
    // mail created in this test.
    cleanUpMockMailStore()
    // Both properties must be set before email is turned on, so that project one is set up against
    // the mocked OnDemand mail store.
    backdoor.systemProperties().setProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY, "true")
    backdoor.systemProperties().setProperty("sd.fake.ondemand", "true")
    val createEmailPageResponse = emailChannelClient.turnOnEmailForOnDemand(projectOneKey)
    // Asserting isRight first turns a failed turn-on into an assertion failure rather than an
    // exception from right().get().
    createEmailPageResponse.isRight should be(true)
    // Exactly one handler is expected, so get(0) is the only incoming email for the project.
    createEmailPageResponse.right().get().getIncomingEmails.size() should be(1)
    createEmailPageResponse.right().get().getIncomingEmails.get(0)
  }

  // Runs after every test: clears the mock mail store and unsets both properties, so later tests
  // do not inherit the OnDemand mode.
  after {
    cleanUpMockMailStore()
    backdoor.systemProperties().unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY)
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
  }

  test("Test delete email setting - OD") {
    rest.as(ADMIN)
    emailChannelClient.as(ADMIN)

    // Given there is an email setting with one handler, Given its mailbox exists
    val firstEmailResponse = setUpOnDemandEnv()
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.getId)
    // An id of 0L means no mail server is linked to the handler, as the checks after delete and
    // turn off show.
    id should not be 0L
    checkMailboxOrAliasExists(firstEmailResponse.getEmailAddress) should be(true)

    //When Delete the email setting
    emailChannelClient.deleteEmailSetting(projectOneKey, firstEmailResponse.getId)

    //Then its mail server should be removed
    backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.getId) should be(0L)
    checkMailboxOrAliasExists(validSettingRequest.getEmailAddress) should be(false)
  }

  test("Change email setting - OD") {
    rest.as(ADMIN_FOR_PROJECT_ONE)
    emailChannelClient.as(ADMIN_FOR_PROJECT_ONE)

    //Given there is an email setting with one handler
    val firstEmailResponse = setUpOnDemandEnv()
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.getId)
    id should not be 0L
    checkMailboxOrAliasExists(firstEmailResponse.getEmailAddress) should be(true)
    val updateEmailSettingRequest: UpdateEmailSettingRequest = new UpdateEmailSettingRequest()
    updateEmailSettingRequest.setId(firstEmailResponse.getId)
    updateEmailSettingRequest.setEmailAddress("newEmail@localhost")
    updateEmailSettingRequest.setRequestTypeId(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId)

    //When i change the email address, the update succeeds and the new mailbox exists
    val updatedEmailSetting = emailChannelClient.updateEmailSetting(projectOneKey,
      firstEmailResponse.getId, updateEmailSettingRequest)
    updatedEmailSetting.isRight should be(true)
    // Looks up the server by the id the update returned, so a linked server is confirmed for the
    // updated setting.
    val newId = backdoor.incomingEmailBackdoorClient.getMailServerId(updatedEmailSetting.right().get().getId)
    newId should not be 0L
    checkMailboxOrAliasExists(updatedEmailSetting.right().get().getEmailAddress) should be(true)
  }

  test("Turn off email setting - OD") {
    rest.as(ADMIN_FOR_PROJECT_ONE)

    //Given there is an email setting for a servicedesk
    val firstEmailResponse = setUpOnDemandEnv()
    val id = backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.getId)
    id should not be 0L
    checkMailboxOrAliasExists(firstEmailResponse.getEmailAddress) should be(true)
    //When i turn off the email setup
    emailChannelClient.turnOffEmailSetup(projectOneKey)
    //Then i am able to successfully turn off email and remove all email settings
    backdoor.incomingEmailBackdoorClient.getMailServerId(firstEmailResponse.getId) should be(0L)
    checkMailboxOrAliasExists(validSettingRequest.getEmailAddress) should be(false)
  }
}
