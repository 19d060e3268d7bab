/*
 * Integration tests for the portal announcement REST endpoints, run through ScalaTest under JUnit
 * against a live instance. Each test first sets the site feature flag, then switches identity with
 * rest.as, because the rest client keeps the current user between calls and every later request
 * runs as that user. Admin-side update responses are compared with what a customer later reads
 * from the portal model. This covers both the raw wiki text and its rendered HTML, which differ in
 * emoticon paths and issue links.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.rest.api.issue.{IssueFields, IssueUpdateRequest, ResourceRef}
import com.atlassian.servicedesk.webtest.client.{CustomerModelsClient, PortalSettingsClient}
import com.atlassian.servicedesk.webtest.json.models._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class PortalSettingsRestTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with ServiceDeskTestMatcher with CustomerModelsClient with PortalSettingsClient {

  // Runs after every test and resets the announcement flag for the whole site, so that one test
  // enabling or disabling it does not leak into the next; each test still sets the flag explicitly
  // before acting.
  after {
    backdoor.darkFeatures().resetForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)
  }

  // With the flag enabled, even the project admin is refused: both the header and the message
  // endpoints must answer 412, and the JSON error body must contain the not-enabled text.
  test("Can not update announcement header or message from Portal Setting whens feature flag is enabled") {
    backdoor.darkFeatures().enableForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)

    rest.as(ADMIN_FOR_PROJECT_ONE)
    updateAnnouncementHeaderWithError(projectOneKey,
      PortalAnnouncementChangeRequest(Some("A really brand new header, oh! :("))
      , statusCode = 412).compactPrint should include("This feature is not enabled")

    updateAnnouncementMessageWithError(projectOneKey,
      PortalAnnouncementChangeRequest(message = Some("A really brand new message, oh! :("))
      , statusCode = 412).compactPrint should include("This feature is not enabled")
  }

  // With the flag disabled, the feature itself is available, so the agent is stopped by
  // permissions instead: 403 with the administer-permission text on both endpoints.
  test("Agent can not update announcement header or message when feature flag is disabled") {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)

    rest.as(AGENT_FOR_PROJECT_ONE)
    updateAnnouncementHeaderWithError(projectOneKey,
    PortalAnnouncementChangeRequest(Some("A really brand new header, oh! :("))
       , statusCode = 403).compactPrint should include ("You don't have permission to administer this Service Desk")

    updateAnnouncementMessageWithError(projectOneKey,
      PortalAnnouncementChangeRequest(message = Some("A really brand new message, oh! :("))
      , statusCode = 403).compactPrint should include ("You don't have permission to administer this Service Desk")
  }

  test("Project Admin can update announcement header or message, and Customer can see in portal when feature flag is disabled") {

    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.PORTAL_AGENT_ANNOUNCEMENT)
    // Rendered emoticon URLs are relative to the instance context path; for a base URL whose path
    // is "/jira", the header's :( becomes an img with src "/jira/images/icons/emoticons/sad.png".
    val contextPath = instanceBaseUrl.getPath

    rest.as(ADMIN_FOR_PROJECT_ONE)
    // Declared as a var because the same response and portal variables are reassigned after each
    // later update instead of new names being introduced.
    var response = updateAnnouncementHeader(projectOneKey,
        PortalAnnouncementChangeRequest(Some("A really brand new header, oh! :(")))
    // Updating only the header leaves the message empty; headerWiki is the header rendered to
    // HTML, with ":(" turned into the sad emoticon image.
    response.announcement should be (AnnouncementResponse(
      header = "A really brand new header, oh! :(",
      headerWiki = s"""<p>A really brand new header, oh! <img class="emoticon" src="$contextPath/images/icons/emoticons/sad.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""",
      message =  "",
      messageWiki =  "",
      needsTransform =  false,
      portalId = Some(projectOnePortalId)))

    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    // A real issue is created with the customer as reporter, so that the message can later link to
    // an existing issue key.
    val issueFields = new IssueFields().project(ResourceRef.withKey(projectOneKey))
      .issueType(ResourceRef.withId(projectOneResponse.issueType("IT help").getId))
      .summary("Printer broken")
      .description("My printer is broken")
      .reporter(ResourceRef.withName(CUSTOMER_FOR_PROJECT_ONE))
    val issueCreateRequest = new IssueUpdateRequest().fields(issueFields)
    val issueCreateResponse = backdoor.issueClient.create(issueCreateRequest)

    // Read back as the customer; the customer view serves emoticons under the
    // servicedesk/customershim prefix, unlike the admin response, so the same header renders with
    // a different image path.
    var portalResponse = getPortalModel(projectOnePortalId)
    var announcement = portalResponse.portal.value.announcement
    announcement.header should be ( "A really brand new header, oh! :(")
    announcement.headerWiki should be (s"""<p>A really brand new header, oh! <img class="emoticon" src="$contextPath/servicedesk/customershim/images/icons/emoticons/sad.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.message should be ("")
    announcement.messageWiki should be ("")

    rest.as(ADMIN_FOR_PROJECT_ONE)
    // The message holds a wiki link with a label and a bare browse URL for the new issue; the
    // response keeps the raw text and renders both as external anchor tags while keeping the
    // existing header.
    response = updateAnnouncementMessage(projectOneKey,
        PortalAnnouncementChangeRequest(message = Some(s"A really brand new message! [yeah!!|http://www.example.com] - $instanceBaseUrl/browse/${issueCreateResponse.key}")))
    response.announcement should be (AnnouncementResponse(
      header = "A really brand new header, oh! :(",
      headerWiki = s"""<p>A really brand new header, oh! <img class="emoticon" src="$contextPath/images/icons/emoticons/sad.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""",
      message = s"A really brand new message! [yeah!!|http://www.example.com] - $instanceBaseUrl/browse/${issueCreateResponse.key}",
      messageWiki = s"""<p>A really brand new message! <a href="http://www.example.com" class="external-link" rel="nofollow" target="_blank">yeah!!</a> - <a href="$instanceBaseUrl/browse/${issueCreateResponse.key}" class="external-link" rel="nofollow" target="_blank">$instanceBaseUrl/browse/${issueCreateResponse.key}</a></p>""",
      needsTransform = false,
      portalId = Some(projectOnePortalId)))

    rest.as(CUSTOMER_FOR_PROJECT_ONE)

    // The customer still sees the announcement after leaving the jira-users group
    backdoor.usersAndGroups().removeUserFromGroup(CUSTOMER_FOR_PROJECT_ONE, "jira-users")

    portalResponse = getPortalModel(projectOnePortalId)
    announcement = portalResponse.portal.value.announcement
    announcement.header should be ("A really brand new header, oh! :(")
    announcement.headerWiki should be (s"""<p>A really brand new header, oh! <img class="emoticon" src="$contextPath/servicedesk/customershim/images/icons/emoticons/sad.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.message should be (s"A really brand new message! [yeah!!|http://www.example.com] - $instanceBaseUrl/browse/${issueCreateResponse.key}")
    // For the customer, the bare browse link is rewritten: the agent URL base/browse/KEY becomes
    // base/servicedesk/customer/portal/<portalId>/KEY in both href and link text, while the
    // labelled external link is unchanged.
    announcement.messageWiki should be (s"""<p>A really brand new message! <a href="http://www.example.com" class="external-link" rel="nofollow" target="_blank">yeah!!</a> - <a href="$instanceBaseUrl/servicedesk/customer/portal/$projectOnePortalId/${issueCreateResponse.key}" class="external-link" rel="nofollow" target="_blank">$instanceBaseUrl/servicedesk/customer/portal/$projectOnePortalId/${issueCreateResponse.key}</a></p>""")

    rest.as(ADMIN_FOR_PROJECT_ONE)
    // Calls the header endpoint with only the message field set to empty; the assertion expects
    // the header to be cleared to "" and the stored message to stay as it was.
    response = updateAnnouncementHeader(projectOneKey,
      PortalAnnouncementChangeRequest(message = Some("")))
    response.announcement should be (AnnouncementResponse(
      header = "",
      headerWiki = "",
      message = s"A really brand new message! [yeah!!|http://www.example.com] - $instanceBaseUrl/browse/${issueCreateResponse.key}",
      messageWiki = s"""<p>A really brand new message! <a href="http://www.example.com" class="external-link" rel="nofollow" target="_blank">yeah!!</a> - <a href="$instanceBaseUrl/browse/${issueCreateResponse.key}" class="external-link" rel="nofollow" target="_blank">$instanceBaseUrl/browse/${issueCreateResponse.key}</a></p>""",
      needsTransform = false,
      portalId = Some(projectOnePortalId)))

    // The customer view must match the cleared header and still show the rewritten portal link in
    // the message, confirming that the header update did not touch the message.
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    portalResponse = getPortalModel(projectOnePortalId)
    announcement = portalResponse.portal.value.announcement
    announcement.header should be ("")
    announcement.headerWiki should be ("")
    announcement.message should be (s"A really brand new message! [yeah!!|http://www.example.com] - $instanceBaseUrl/browse/${issueCreateResponse.key}")
    announcement.messageWiki should be (s"""<p>A really brand new message! <a href="http://www.example.com" class="external-link" rel="nofollow" target="_blank">yeah!!</a> - <a href="$instanceBaseUrl/servicedesk/customer/portal/$projectOnePortalId/${issueCreateResponse.key}" class="external-link" rel="nofollow" target="_blank">$instanceBaseUrl/servicedesk/customer/portal/$projectOnePortalId/${issueCreateResponse.key}</a></p>""")
  }
}
