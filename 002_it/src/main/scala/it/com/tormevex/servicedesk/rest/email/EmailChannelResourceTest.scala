/*
 * Integration tests drive the email channel REST client against project one. They check that a
 * valid POP setting can be created, and that duplicate, malformed or unauthorised requests come
 * back as a 400 status on the Left side of the result. They also check how the add-dialog and
 * valid-request-type endpoints classify request types. The before block rebuilds two invalid
 * requests for each test, and the after block clears the mail store system properties, empties the
 * mock mail store and stops the server. Every test picks the client's user with "as" before it
 * sends its first email channel request.
 */
package it.com.tormevex.servicedesk.rest.email

import com.atlassian.servicedesk.webtest.json.models.emailsettings.AddEmailSettingRequest
import com.atlassian.servicedesk.webtest.client.{ODMailStoreClient, RequestTypeClientScala}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestMailStoreURLProvider
import it.com.tormevex.servicedesk.fixtures._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(value = classOf[JUnitRunner])
class EmailChannelResourceTest extends ServiceDeskFunSuite with RestSupport
  with MailTestData with ODMailStoreClient with OutgoingMailEnabled with ServiceDeskTestMatcher with BasicTestSetup
  with RequestTypeClientScala {

  /**
   * Re-read before every test; the delete test passes it as an Int to deleteRequestType.
   */
  var getItHelpRequestTypeId: Long = _

  /**
   * Built in the before block with an empty password.
   */
  private var invalidSettingRequest1: AddEmailSettingRequest = _

  /**
   * Built in the before block with an empty email address.
   */
  private var invalidSettingRequest2: AddEmailSettingRequest = _

  /**
   * Builds a new request on every call. Protocol and port come from the greenMail POP3 server,
   * while host and credentials are fixed strings.
   */
  def validSettingRequest =  {
    val addEmailSettingRequest = new AddEmailSettingRequest()
    addEmailSettingRequest.setEmailAddress("projectadmin@localhost")
    addEmailSettingRequest.setRequestTypeId(projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId)
    addEmailSettingRequest.setUsername("mailuser")
    addEmailSettingRequest.setPassword("mailuser")
    addEmailSettingRequest.setProtocol(greenMail.getPop3.getProtocol)
    addEmailSettingRequest.setHost("pop.gmail.com")
    addEmailSettingRequest.setPort(greenMail.getPop3.getPort)
    addEmailSettingRequest
  }

  before {
    // The id is fetched again on each run and shared by all three invalid requests.
    getItHelpRequestTypeId = projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId
    invalidSettingRequest1 = new AddEmailSettingRequest()
    invalidSettingRequest1.setEmailAddress("mailuser@localhost")
    invalidSettingRequest1.setRequestTypeId(getItHelpRequestTypeId)
    invalidSettingRequest1.setUsername("mailuser")
    // The empty password is what sets this request apart; the other fields are all filled.
    invalidSettingRequest1.setPassword("")
    invalidSettingRequest1.setProtocol("pop3")
    invalidSettingRequest1.setHost("pop.gmail.com")
    invalidSettingRequest1.setPort(995)

    invalidSettingRequest2 = new AddEmailSettingRequest()
    // The empty email address is what sets this request apart; the other fields are all filled.
    invalidSettingRequest2.setEmailAddress("")
    invalidSettingRequest2.setRequestTypeId(getItHelpRequestTypeId)
    invalidSettingRequest2.setUsername("mailuser")
    invalidSettingRequest2.setPassword("mailuser")
    invalidSettingRequest2.setProtocol("pop3")
    invalidSettingRequest2.setHost("pop.gmail.com")
    invalidSettingRequest2.setPort(995)
  }

  after {
    // Clears the mock-run key and the fake-ondemand property so neither leaks into the next test.
    backdoor.systemProperties().unsetProperty(SDIntegrationTestMailStoreURLProvider.MAIL_STORE_MOCK_RUN_KEY)
    backdoor.systemProperties().unsetProperty("sd.fake.ondemand")
    cleanUpMockMailStore()
    stopServer
  }

  test("Add custom email settings"){
    emailChannelClient as ADMIN
    // The result of the first create is ignored; only the second, identical create is checked.
    emailChannelClient.createNewEmail(projectOneKey, validSettingRequest)

    //already exist
    val result = emailChannelClient.createNewEmail(projectOneKey, validSettingRequest)
    // Left holds the error response; sending the same settings twice gives status 400.
    result.isLeft should be(true)
    result.left.get.getStatus should be(400)

  }

  test("Test Invalid Setting Requests"){
    emailChannelClient as ADMIN_FOR_PROJECT_ONE
    val invalidSettingRequest3 = new AddEmailSettingRequest()
    invalidSettingRequest3.setEmailAddress("mailuser@localhost")
    invalidSettingRequest3.setRequestTypeId(getItHelpRequestTypeId)
    invalidSettingRequest3.setUsername("mailuser")
    invalidSettingRequest3.setPassword("mailuser")
    invalidSettingRequest3.setProtocol("weirdProtocol")  //incorrect protocol
    invalidSettingRequest3.setHost("pop.gmail.com")
    invalidSettingRequest3.setPort(995)

    // All three requests are sent as the project one admin, so any failure comes from the field
    // values.
    val result1 = emailChannelClient.createNewEmail(projectOneKey, invalidSettingRequest1)
    val result2 = emailChannelClient.createNewEmail(projectOneKey, invalidSettingRequest2)
    val result3 = emailChannelClient.createNewEmail(projectOneKey, invalidSettingRequest3)

    result1.isLeft should be(true)
    result1.left.get.getStatus should be(400)

    result2.isLeft should be(true)
    result2.left.get.getStatus should be(400)

    result3.isLeft should be(true)
    result3.left.get.getStatus should be(400)

  }

  test("test create email setting permission"){
    // An agent outside project one is refused on create with status 400.
    emailChannelClient as NO_PROJECT_AGENT
    val result = emailChannelClient.createNewEmail(projectOneKey, validSettingRequest)
    result.isLeft should be(true)
    result.left.get.getStatus should be(400)
  }

  test("Get request type for add email setting dialog"){
    emailChannelClient as ADMIN_FOR_PROJECT_ONE
    val dialogInfo = emailChannelClient.getAddDialogInfo(projectOneKey)
    dialogInfo.isRight should be(true)
    // The dialog sorts request types: Get IT Help is listed as valid, while purchase and new
    // account are listed as invalid.
    dialogInfo.right.get.containsValidRequestType(GET_IT_HELP_REQUEST_TYPE_NAME) should be (true)
    dialogInfo.right.get.containsInvalidRequestType(PURCHASE_REQUEST_TYPE_NAME) should be (true)
    dialogInfo.right.get.containsInvalidRequestType(REQUEST_NEW_ACCOUNT_REQUEST_TYPE_NAME) should be (true)
  }

  test("Project don't has valid request type for email"){
    rest as ADMIN
    emailChannelClient as ADMIN
    // Once the Get IT Help request type is deleted, the check reports that the project has no
    // valid request type.
    deleteRequestType(projectOneResponse.getPortalKey(), getItHelpRequestTypeId.toInt)

    val hasValidRequestTypeRespond = emailChannelClient.checkProjectHaveValidRequestTypeForEmail(projectOneKey)
    hasValidRequestTypeRespond.isRight should be(true)
    hasValidRequestTypeRespond.right.get.isHasValidRequestType should be(false)
  }

  test("Project has valid request type for email"){
    emailChannelClient as ADMIN

    val hasValidRequestTypeRespond = emailChannelClient.checkProjectHaveValidRequestTypeForEmail(projectOneKey)
    hasValidRequestTypeRespond.isRight should be(true)
    hasValidRequestTypeRespond.right.get.isHasValidRequestType should be(true)
  }

  test("Turn off email setting - BTF"){
    emailChannelClient as ADMIN

    // A setting is created first so that turning off has something to remove.
    emailChannelClient.createNewEmail(projectOneKey, validSettingRequest)

    //turn off and return empty list
    var emailSettingList = emailChannelClient.turnOffEmailSetup(projectOneKey)
    emailSettingList.isRight should be(true)
    // A successful turn off returns the remaining incoming email list, which is empty afterwards.
    emailSettingList.right.get.getIncomingEmails.size() should be(0)

    //turn off when no email setting
    emailSettingList = emailChannelClient.turnOffEmailSetup(projectOneKey)

    //create 1 again - should has 1 email setting again
    emailChannelClient.createNewEmail(projectOneKey, validSettingRequest)

    //call api as project admin
    emailChannelClient as ADMIN_FOR_PROJECT_ONE
    // ADMIN could turn off the setting, but the same call as the project one admin returns 400.
    val result = emailChannelClient.turnOffEmailSetup(projectOneKey)
    result.isLeft should be(true)
    result.left.get.getStatus should be(400)


  }
}
