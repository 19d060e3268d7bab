/*
 * Integration tests checking that an incoming email channel's mail server link is cleared when a
 * Service Desk project is disabled or deleted. Each test adds a channel for project one's IT help
 * request type, confirms it has a positive mail server id, then applies the change and expects the
 * id to read back as 0.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, MailTestData, RestSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class EmailCleanUpTest extends ServiceDeskFunSuite with MailTestData
  with ServiceDeskTestMatcher with BasicTestSetup with RestSupport {

  test("Test cleaning up on disable SD") {

    // The new channel id comes back as a JSON value; compactPrint renders it as bare digits, which
    // toLong parses.
    val btfSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(
      projectOneResponse.getProjectId,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
      SUPPORT_EMAIL_USERNAME).compactPrint.toLong

    val btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

    // A positive id proves a mail server exists, so the later 0 shows cleanup rather than a failed
    // setup.
    btfMailServerId should be > 0L

    projectCreationClient.asAdmin()
    projectCreationClient.disableForServiceDesk(projectOneResponse.getProjectKey)

    backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId) should be(0L)
  }

  test("Test cleaning up on deleting SD") {

    val btfSettingId = backdoor.incomingEmailBackdoorClient.addEmailChannel(
      projectOneResponse.getProjectId,
      projectOneResponse.requestType(GET_IT_HELP_REQUEST_TYPE_NAME).getId.toInt,
      SUPPORT_EMAIL_USERNAME).compactPrint.toLong

    val btfMailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)

    btfMailServerId should be > 0L

    backdoor.project.deleteProject(projectOneKey)

    // The setting id is still queried after its project is deleted, and is expected to report 0.
    backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId) should be(0L)
  }

}
