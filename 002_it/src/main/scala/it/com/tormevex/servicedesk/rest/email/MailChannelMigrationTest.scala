package it.com.tormevex.servicedesk.rest.email

import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{MailSupport, MailTestData, RestSupport}
import spray.json._

class MailChannelMigrationTest
  extends ServiceDeskFunSuite
  with ServiceDeskDataRestore with ABPLicenseEnabledData
  with TestConstants with MailSupport with MailTestData
  with RestSupport with ServiceDeskTestMatcher {

  /**
   * Passed to setUp and expected back as requestTypeId in the JMP detail.
   */
  private val ONE_REQUEST_TYPE_ID = 4

  var mailChannelId: Long = _

  before {
    //Start the SMTP server.
    configureAndStartSmtpServer()
    //Add users needed for testing.
    addUsers(List(("user1@localhost", "user1", "user1"), ("user2@localhost", "user2", "user2")))
  }

  after{
    // ScalaTest runs after blocks even when a test fails, so the forced flag state cannot leak
    // into later tests.
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    //Stop the SMTP server.
    stopServer()
  }

  emailTest("Test revert mail channel from JEPP to JMP successfully") {
    // The flag must be on before setUp so the channel is created on JEPP; disabling it afterwards
    // is what triggers the revert.
    backdoor.sdFeatureControl.forceEnableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)

    //Create mail channel.
    mailChannelId = backdoor.incomingEmailBackdoorClient.setUp(ONE_PROJECT_ID, ONE_REQUEST_TYPE_ID)

    //Revert to JMP and check if mail channel was reverted to JMP successfully.
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)

    //Try to get JEPP mail channel detail, we should get an empty json.
    val channelDetail = backdoor.incomingEmailBackdoorClient.getChannelDetailForNewPlatform(mailChannelId)
    // An object with no fields means JEPP no longer holds any detail for the reverted channel.
    channelDetail.asJsObject.fields.isEmpty should be (true)

    //Get JMP mail channel, we should get detail of mail channel in JSON format.
    val channelDetailJson = backdoor.incomingEmailBackdoorClient.getChannelDetail(mailChannelId)
    //Json should contains its email address.
    channelDetailJson.asJsObject.getFields("emailAddress").head.asInstanceOf[JsString].value should be ("10100@test.test")
    //Json should contains its service desk id.
    channelDetailJson.asJsObject.getFields("serviceDeskId").head.asInstanceOf[JsNumber].value should be (ONE_SERVICE_DESK_ID.toFloat)
    //Json should contains its request type id.
    channelDetailJson.asJsObject.getFields("requestTypeId").head.asInstanceOf[JsNumber].value should be (ONE_REQUEST_TYPE_ID.toFloat)

    //After revert a mail server will be created for mail channel.
    //Get mail server id of mail channel.
    val mailServerIdAfterMigration = backdoor.incomingEmailBackdoorClient.getMailServerId(mailChannelId)
    //Check if JMP mail handler still work after revert.
    val isHandlerAvailable = backdoor.incomingEmailBackdoorClient.isSDMailHandlerAvailable(mailServerIdAfterMigration)

    // A zero id is taken to mean the revert created no mail server for the channel.
    mailServerIdAfterMigration shouldNot be (0)
    isHandlerAvailable should be (true)
  }

}
