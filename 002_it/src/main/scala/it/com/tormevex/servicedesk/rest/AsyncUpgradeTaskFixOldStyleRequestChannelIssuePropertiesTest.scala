/*
 * Integration test for the upgrade task that rewrites request channel issue properties stored as
 * bare JSON strings into the object form {"value": ...}. It creates three Kudos requests and
 * stores each property in a different shape: issue 1 has a bare channel and a wrapped email
 * source, issue 2 has the reverse, and issue 3 has neither. It runs the task by class name and
 * then checks the stored JSON and the values read back through the channel accessors. The setup
 * must finish before the task runs, because the assertions afterwards depend on the shapes stored
 * beforehand.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.AsyncUpgradeTaskClient
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._

class AsyncUpgradeTaskFixOldStyleRequestChannelIssuePropertiesTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskDataRestore
  with ABPLicenseEnabledData
  with ServiceDeskTestMatcher
  with ServiceDeskWebClient
  with AsyncUpgradeTaskClient {

  private val SD_REQUEST_CHANNEL_KEY = "request.channel.type"
  private val SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY = "request.channel.email.source"
  /**
   * Field name used in the object form, so a wrapped value serialises as {"value":"portal"} rather
   * than "portal".
   */
  private val PROPERTY_PATH_KEY = "value"

  /**
   * Submits a Kudos request with a nominee, gift and summary through the portal, sending the XSRF
   * token, and parses the new issue id out of the JSON response.
   */
  private def createKudosRequest(): Long = {
    val issueJsonResponse = makeServiceDeskRequestWithXsrfToken(KUDOS_PORTAL_ID, KUDOS_REQUEST_TYPE_ID, Map[String, String](
      NOMINEE_FIELD_NAME -> ASHTON,
      GIFT_FIELD_NAME -> "10000",
      "summary" -> "AsyncUpgradeTaskFixOldStyleRequestChannelIssueProperties"
    ))

    val id = getIssueIdFromIssueJson(issueJsonResponse)
    id
  }

  abpTest("Test async upgrade reporter comments should be marked as public") {
    // Property reads and writes go through the admin REST client, while the requests are created
    // through the form client as Ronald.
    rest.asAdmin()
    form asRonald()

    // create issues 1, 2 and 3 as Ronald using the UI
    val issueId = createKudosRequest()
    val issueId2 = createKudosRequest()
    val issueId3 = createKudosRequest()

    //Setup some data
    backdoor.issuePropertyBackdoorClient.setIssuePropertyDirectly("admin", issueId, SD_REQUEST_CHANNEL_KEY, JsString("portal").compactPrint) should be("\"portal\"") // request.channel.type = portal
    // Issue 1 mixes shapes: its channel is a bare string and its email source is already an
    // object, so a single issue exercises both the rewritten path and the untouched path.
    backdoor.issuePropertyBackdoorClient.setIssuePropertyDirectly("admin", issueId, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY, JsObject(Map(PROPERTY_PATH_KEY -> JsString("reporter@first.example"))).compactPrint) should be("{\"value\":\"reporter@first.example\"}") // request.channel.email.source = reporter@first.example
    // Issue 2 has the reverse mix: a bare email source and an already wrapped channel.
    backdoor.issuePropertyBackdoorClient.setIssuePropertyDirectly("admin", issueId2, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY, JsString("reporter@second.example").compactPrint) should be("\"reporter@second.example\"") // request.channel.email.source = reporter@second.example
    backdoor.issuePropertyBackdoorClient.setIssuePropertyDirectly("admin", issueId2, SD_REQUEST_CHANNEL_KEY, JsObject(Map(PROPERTY_PATH_KEY -> JsString("jira"))).compactPrint) should be("{\"value\":\"jira\"}") // request.channel.type = jira

    //Remove issue properties so we get the default value
    backdoor.issuePropertyBackdoorClient.removeIssueProperty("admin", issueId3, SD_REQUEST_CHANNEL_KEY)
    backdoor.issuePropertyBackdoorClient.removeIssueProperty("admin", issueId3, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY)

    // Check we're broken
    backdoor.issuePropertyBackdoorClient.getIssueChannel("admin", issueId) should be("portal") // First one should say portal
    backdoor.issuePropertyBackdoorClient.getIssueChannel("admin", issueId2) should be("jira")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource("admin", issueId) should be("reporter@first.example")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource("admin", issueId2) should be("reporter@second.example")

    runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskFixOldStyleRequestChannelIssueProperties")

    backdoor.issuePropertyBackdoorClient.getIssueChannel("admin", issueId) should be("portal") // Should stay the same
    // The bare "portal" stored earlier must now read back as {"value":"portal"}.
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId, SD_REQUEST_CHANNEL_KEY) should be(JsObject(Map(PROPERTY_PATH_KEY -> JsString("portal"))).compactPrint)
    backdoor.issuePropertyBackdoorClient.getIssueChannel("admin", issueId2) should be("jira") // Should stay the same
    // A value that was already wrapped must come back byte for byte unchanged.
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId2, SD_REQUEST_CHANNEL_KEY) should be(JsObject(Map(PROPERTY_PATH_KEY -> JsString("jira"))).compactPrint)
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource("admin", issueId) should be("reporter@first.example") // Should stay the same
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY) should be(JsObject(Map(PROPERTY_PATH_KEY -> JsString("reporter@first.example"))).compactPrint)
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource("admin", issueId2) should be("reporter@second.example") // Should remain the same (i.e. not migrated)
    // Issue 2's bare email source must now be stored in wrapped form.
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId2, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY) should be(JsObject(Map(PROPERTY_PATH_KEY -> JsString("reporter@second.example"))).compactPrint)

    // Set for someone who had no values set previously
    backdoor.issuePropertyBackdoorClient.getIssueChannel("admin", issueId3) should be("unknown") // Should have unknown for people who didn't have a value set before
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId3, SD_REQUEST_CHANNEL_KEY) should be("")
    backdoor.issuePropertyBackdoorClient.getIssueEmailAddressSource("admin", issueId3) should be("")
    backdoor.issuePropertyBackdoorClient.getIssuePropertyDirectly("admin", issueId3, SD_REQUEST_EMAIL_CHANNEL_SOURCE_KEY) should be("")
  }
}
