/*
 * Integration tests for incoming email with the email platform integration feature forced off.
 * `before` saves the current jira.mode, sets it to private and disables that feature; `after`
 * clears sd.fake.ondemand, resets the feature flag and restores the saved mode. Each test runs
 * inside `executeInIncomingEmailEnv`, sets sd.fake.ondemand, and sends one or more mails through
 * `sendMail`. It then checks the JSON reply's "error" and "issueKey" fields and the resulting
 * users, roles and issue.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.{PreRenaissanceTag, ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.ServiceDeskJIRARoleManager
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.MailTestData
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import spray.json._

import scala.collection.JavaConverters._

class IncomingEmailNonABPTest extends ServiceDeskFunSuite with IncomingEmailTest with RequestGroupsTestData with ServiceDeskDataRestore
  with TestConstants with MailTestData with ServiceDeskTestMatcher {

  val SDId: Int = 10001
  val RequestTypeId: Int = 3
  val SDKey = "HELPDESK"
  /**
   * Filled by `before` and written back by `after`, so each test starts and ends with the server's
   * own mode.
   */
  private var jiraMode: String = _

  before {
    // remember the original mode so that it can be restored after the test
    jiraMode = backdoor.applicationProperties.getString("jira.mode")
    backdoor.applicationProperties.setString("jira.mode", "private")
    backdoor.sdFeatureControl.forceDisableSDFeature(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
  }
  after {
    // Tests set this property inside their bodies, so removing it here keeps one test's value from
    // leaking into the next.
    backdoor.systemProperties.unsetProperty("sd.fake.ondemand")
    backdoor.sdFeatureControl.resetSDFeatureFlagState(SDIntegrationTestFeatureFlags.EMAIL_PLATFORM_INTEGRATION)
    backdoor.applicationProperties.setString("jira.mode", jiraMode)
  }

  emailTest("In OD + pre-ABP, Incoming Email never creates new user", PreRenaissanceTag) {
    executeInIncomingEmailEnv(SDId, RequestTypeId, { () =>
      backdoor.systemProperties.setProperty("sd.fake.ondemand", "true")

      val response = sendMail()

      // `head` throws if the reply has no "error" field, which fails the test just as a wrong
      // value would.
      response.asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.error.od.sign.up.not.available")
      response.asJsObject.getFields("issueKey") should be(empty)
      backdoor.usersAndGroups.userExists(EMAIL_FROM) should not be true
    })
  }

  emailTest("In BTF + pre-ABP, Incoming Email should respect JIRA mode", PreRenaissanceTag) {
    executeInIncomingEmailEnv(SDId, RequestTypeId, { () =>
      backdoor.systemProperties.setProperty("sd.fake.ondemand", "false")
      // Sets private explicitly inside this test, so the first send is rejected for jira mode.
      backdoor.applicationProperties.setString("jira.mode", "private")

      sendMail().asJsObject.getFields("error").head.asInstanceOf[JsString].value should be("sd.email.handler.validation.failed.jira.mode")

      // In the same environment, switching to public turns the same email into a created issue and
      // a new user.
      backdoor.applicationProperties.setString("jira.mode", "public")
      val response = sendMail()

      response.asJsObject.getFields("error") should be(empty)
      validateCreatedIssue(response, EMAIL_FROM, EMAIL_SUBJECT, EMAIL_BODY)
      backdoor.usersAndGroups.userExists(EMAIL_FROM) should be(true)
      backdoor.usersAndGroups.isUserInGroup(EMAIL_FROM, "jira-users") should be(true)

      val sdCustomerRole = backdoor.projectRole.get(SDKey, ServiceDeskJIRARoleManager.CUSTOMER_ROLE_NAME)
      // The sender's user is expected among the actors of the project's customer role.
      sdCustomerRole.actors.asScala.map(_.name) should contain(EMAIL_FROM)
    })
  }

  private def sendMail() = {
    val mailServerId = backdoor.incomingEmailBackdoorClient.getMailServerId(btfSettingId)
    backdoor.incomingEmailBackdoorClient.createIssueViaEmail(
      SDId,
      EMAIL_FROM,
      Nil,
      EMAIL_SUBJECT,
      EMAIL_BODY,
      mailServerId)
  }

  /**
   * Reads "issueKey" with `head`, so callers first check that the reply has no error.
   */
  private def validateCreatedIssue(response: JsValue, expectedReporter: String, expectedSummary: String, expectedDescription: String) {
    val issueKey = response.asJsObject.getFields("issueKey").head.asInstanceOf[JsString].value
    val issue = backdoor.issues.getIssue(issueKey)

    issue.fields.summary should be(expectedSummary)
    issue.fields.description should be(expectedDescription)
    issue.fields.reporter.name should be(expectedReporter)
  }

}
