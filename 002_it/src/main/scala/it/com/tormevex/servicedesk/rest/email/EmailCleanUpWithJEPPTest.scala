/*
 * Integration tests checking that an email channel added through the backdoor disappears when its
 * project stops being a service desk: each test adds a channel, confirms its key exists, then
 * disables or deletes the project and expects the key gone.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, MailTestData, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import spray.json.DefaultJsonProtocol._
import spray.json._

@RunWith(classOf[JUnitRunner])
class EmailCleanUpWithJEPPTest extends ServiceDeskFunSuite with RestSupport with MailTestData with ServiceDeskTestMatcher with BasicTestSetup {

  test("Test cleaning up on disable SD") {
    // The setting id comes back as a JSON number, so compactPrint yields text such as "42", which
    // toLong turns into 42L.
    val btfSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, SUPPORT_EMAIL_USERNAME).compactPrint.toLong

    getMailChannelKey(btfSettingId) should not be None

    projectCreationClient.asAdmin
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey)

    getMailChannelKey(btfSettingId) should be(None)
  }

  test("Test cleaning up on deleting SD") {
    val btfSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(projectOneResponse.getProjectId, projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt, SUPPORT_EMAIL_USERNAME).compactPrint.toLong

    getMailChannelKey(btfSettingId) should not be None

    backdoor.project.deleteProject(projectOneKey)

    getMailChannelKey(btfSettingId) should be(None)
  }

  /**
   * Returns None when the channel detail lacks a mailChannelKey field, otherwise Some with its
   * JSON value; asJsObject throws if the response isn't an object.
   */
  private def getMailChannelKey(emailSettingId: Long) = {
    backdoor.incomingEmailBackdoorClient.getChannelDetailForNewPlatform(emailSettingId).asJsObject.getFields("mailChannelKey").headOption
  }
}
