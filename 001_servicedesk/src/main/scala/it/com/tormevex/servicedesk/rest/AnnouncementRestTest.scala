/*
 * Integration tests for the help centre and portal announcement REST endpoints. They check which
 * users may update announcements under each combination of a site dark feature flag and an "agents
 * manage announcements" setting. Each test first sets the flag and setting through the backdoor,
 * then calls a private helper. The helper logs in as one user on both the `rest` client and
 * `announcementResourceClient`, sends an update, and checks the returned model. It then reads the
 * announcement back through the customer model endpoints. The `after` block restores the flags and
 * settings so that each test starts from the same state.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{AnnouncementResourceClient, CustomerModelsClient}
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionError
import io.atlassian.fugue.converters.ScalaConverters._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.{HELP_CENTER_AGENT_ANNOUNCEMENT, PORTAL_AGENT_ANNOUNCEMENT}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

import scala.collection.JavaConverters._

@RunWith(classOf[JUnitRunner])
class AnnouncementRestTest
    extends ServiceDeskFunSuite
    with RestSupport
    with BaseTestData
    with ServiceDeskDataRestore
    with ServiceDeskTestMatcher
    with CustomerModelsClient {

  /**
   * Created once per suite instance, so it keeps whatever user was last set on it; every helper
   * calls `as`/`asAdmin` before using it, and must keep doing so.
   */
  val announcementResourceClient = new AnnouncementResourceClient(environmentData)

  // Runs after each test. It turns both agent settings off and returns both flags to their site
  // default. Tests that set nothing, such as the plain admin help centre test, depend on this
  // starting state.
  after {
    // We need to ensure these settings are put back to default
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().disableAgentsManageHelpCenterAnnouncements()
    backdoor.agentsManagePortalAnnouncementResourceClient().disableAgentsManagePortalAnnouncements(SDKey)

    backdoor.darkFeatures().resetForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.darkFeatures().resetForSite(PORTAL_AGENT_ANNOUNCEMENT)
  }

  // The admin still succeeds with the flag off and the setting on. This shows the admin path does
  // not depend on the flag.
  test("Admin update HelpCenter Branding Announcement with feature flag disabled") {
    backdoor.darkFeatures().disableForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().enableAgentsManageHelpCenterAnnouncements()
    adminUpdatesHelpCenterAnnouncement()
  }

  test("Admin update HelpCenter Branding Announcement when agents not allowed by setting") {
    backdoor.darkFeatures().enableForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().disableAgentsManageHelpCenterAnnouncements()
    adminUpdatesHelpCenterAnnouncement()
  }

  // No setup here: this runs under whatever state the `after` block of the previous test left
  // behind.
  test("Admin update HelpCenter Branding Announcement") {
    adminUpdatesHelpCenterAnnouncement()
  }

  // The agent is refused when either the flag or the setting is off. This test and the next cover
  // one switch each, and both expect the same 403 permission error.
  test("Agent fails to update HelpCenter Branding Announcement when feature flag is disabled") {
    backdoor.darkFeatures().disableForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().enableAgentsManageHelpCenterAnnouncements()
    agentCanNotUpdateHelpCenterAnnouncement()
  }

  test("Agent fails to update HelpCenter Branding Announcement when setting is off") {
    backdoor.darkFeatures().enableForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().disableAgentsManageHelpCenterAnnouncements()
    agentCanNotUpdateHelpCenterAnnouncement()
  }

  // Only with both the flag and the setting on does the agent succeed. The expected rendering
  // matches the admin case apart from the text.
  test("Agent update HelpCenter Branding Announcement") {
    backdoor.darkFeatures().enableForSite(HELP_CENTER_AGENT_ANNOUNCEMENT)
    backdoor.agentsManageHelpCenterAnnouncementResourceClient().enableAgentsManageHelpCenterAnnouncements()

    rest.asWaldo()
    announcementResourceClient.as("waldo")
    val announcement = announcementResourceClient.updateHelpCenterAnnouncement("This is an agent made header :)", "My new agent message [with a link|http://www.google.com]")
    val contextPath = instanceBaseUrl.getPath

    announcement.getHeader should be ("This is an agent made header :)")
    // The update response renders the smiley under contextPath/images. The read-back at the
    // customer endpoint renders the same wiki text under
    // contextPath/servicedesk/customershim/images. Each assertion must use its own endpoint's
    // path.
    announcement.getHeaderWiki should be (s"""<p>This is an agent made header <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.getMessage should be ("My new agent message [with a link|http://www.google.com]")
    announcement.getMessageWiki should be ("""<p>My new agent message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    announcement.isCanEditAnnouncement should be (true)
    // Help centre announcements carry no portal id. `toScala` turns the fugue Option into a Scala
    // Option so that the `'empty` matcher applies.
    announcement.getPortalId.toScala should be ('empty)

    // Reads the announcement back through the customer model to confirm the update is visible
    // there. `.value` fails the test if the model has no announcement.
    val response = getAnnouncementModel.announcement.value
    response.header should be ("This is an agent made header :)")
    response.headerWiki should be (s"""<p>This is an agent made header <img class="emoticon" src="$contextPath/servicedesk/customershim/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    response.message should be ("My new agent message [with a link|http://www.google.com]")
    response.messageWiki should be ("""<p>My new agent message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    response.canEditAnnouncement should be (true)
    response.portalId should be ('empty)

  }

  // The setting is off for the first call and on for the second. Both calls write identical text,
  // so the first clears the announcement afterwards; otherwise the second read-back could pass on
  // the first call's leftover value.
  test("Admins can update portal Announcement always") {
    backdoor.darkFeatures().enableForSite(PORTAL_AGENT_ANNOUNCEMENT)

    backdoor.agentsManagePortalAnnouncementResourceClient().disableAgentsManagePortalAnnouncements(SDKey)
    updatePortalAnnouncement("admin", SDPortalId.toLong, clearAnnouncementAtEnd = true)

    backdoor.agentsManagePortalAnnouncementResourceClient().enableAgentsManagePortalAnnouncements(SDKey)
    updatePortalAnnouncement("admin", SDPortalId.toLong)
  }

  test("Agents can update portal Announcement") {
    backdoor.darkFeatures().enableForSite(PORTAL_AGENT_ANNOUNCEMENT)
    backdoor.agentsManagePortalAnnouncementResourceClient().enableAgentsManagePortalAnnouncements(SDKey)
    updatePortalAnnouncement("waldo", SDPortalId.toLong)
  }

  // Order matters. With the flag on and the setting off, the agent gets the permission error. Once
  // the flag is off, both admin and agent get "This feature is not enabled", which shows the flag
  // check wins over admin rights.
  test("Portal Announcement can not be updated based on settings") {
    backdoor.darkFeatures().enableForSite(PORTAL_AGENT_ANNOUNCEMENT)

    backdoor.agentsManagePortalAnnouncementResourceClient().disableAgentsManagePortalAnnouncements(SDKey)
    canNotUpdatePortalAnnouncement("waldo", SDPortalId.toLong, "You don't have permission to administer this Service Desk")

    backdoor.darkFeatures().disableForSite(PORTAL_AGENT_ANNOUNCEMENT)
    canNotUpdatePortalAnnouncement("admin", SDPortalId.toLong, "This feature is not enabled")
    canNotUpdatePortalAnnouncement("waldo", SDPortalId.toLong, "This feature is not enabled")
  }

  /**
   * Shared by the three admin help centre tests. The same success assertions are expected whatever
   * the flag and setting are.
   */
  private def adminUpdatesHelpCenterAnnouncement(): Unit = {
    rest.asAdmin()
    announcementResourceClient.asAdmin()
    val announcement = announcementResourceClient.updateHelpCenterAnnouncement("This is a header :)", "My new message [with a link|http://www.google.com]")
    val contextPath = instanceBaseUrl.getPath

    announcement.getHeader should be ("This is a header :)")
    announcement.getHeaderWiki should be (s"""<p>This is a header <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.getMessage should be ("My new message [with a link|http://www.google.com]")
    announcement.getMessageWiki should be ("""<p>My new message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    announcement.isCanEditAnnouncement should be (true)
    announcement.getPortalId.toScala should be ('empty)

    val response = getAnnouncementModel.announcement.value
    response.header should be ("This is a header :)")
    response.headerWiki should be (s"""<p>This is a header <img class="emoticon" src="$contextPath/servicedesk/customershim/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    response.message should be ("My new message [with a link|http://www.google.com]")
    response.messageWiki should be ("""<p>My new message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    response.canEditAnnouncement should be (true)
    response.portalId should be ('empty)

  }

  private def agentCanNotUpdateHelpCenterAnnouncement(): Unit = {
    rest.asWaldo()
    announcementResourceClient.as("waldo")
    // Expects HTTP 403 and returns the parsed error collection instead of an announcement.
    val errors = announcementResourceClient.updateHelpCenterAnnouncementWithExpectedError("Header", "Message", 403)

    // The list must hold exactly this one error; any extra or differently worded error fails the
    // test.
    errors.getErrors.asScala.toList should be (List[ErrorCollectionError](
      new ErrorCollectionError("You don't have permission to administer this Service Desk")
    ))

    val response = getAnnouncementModel.announcement.value
    // The read-back only checks that the agent is shown as unable to edit. It does not check that
    // the stored text is unchanged.
    response.canEditAnnouncement should be (false)
    response.portalId should be ('empty)
  }

  /**
   * `user` is applied to both clients. `clearAnnouncementAtEnd` defaults to false, so the
   * announcement is left in place unless the caller asks for it to be cleared.
   */
  private def updatePortalAnnouncement(user: String, portalId: Long, clearAnnouncementAtEnd: Boolean = false) = {
    rest.as(user)
    announcementResourceClient.as(user)
    val announcement = announcementResourceClient.updatePortalAnnouncement(portalId, "This is a portal header :)", "My new portal message [with a link|http://www.google.com]")
    val contextPath = instanceBaseUrl.getPath

    announcement.getHeader should be ("This is a portal header :)")
    announcement.getHeaderWiki should be (s"""<p>This is a portal header <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.getMessage should be ("My new portal message [with a link|http://www.google.com]")
    announcement.getMessageWiki should be ("""<p>My new portal message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    announcement.isCanEditAnnouncement should be (true)
    // The portal id in the update response must match the one requested.
    announcement.getPortalId.toScala.value should be (portalId)

    // The portal announcement is read back nested inside the portal model, not from the help
    // centre announcement model.
    val response = getPortalModel(portalId).portal.value
    val announcementResponse = response.announcement
    announcementResponse.header should be ("This is a portal header :)")
    announcementResponse.headerWiki should be (s"""<p>This is a portal header <img class="emoticon" src="$contextPath/servicedesk/customershim/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcementResponse.message should be ("My new portal message [with a link|http://www.google.com]")
    announcementResponse.messageWiki should be ("""<p>My new portal message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
    announcementResponse.canEditAnnouncement should be (true)
    announcementResponse.portalId.value should be (portalId)

    // Sending an empty header and message clears the announcement. Only the header, message and
    // portal id of that reply are checked.
    if (clearAnnouncementAtEnd) {
      val announcement = announcementResourceClient.updatePortalAnnouncement(portalId, "", "")
      announcement.getHeader should be ("")
      announcement.getMessage should be ("")
      announcement.getPortalId.toScala.value should be (portalId)
    }
  }

  /**
   * `expectedError` must match the single returned error message exactly.
   */
  private def canNotUpdatePortalAnnouncement(user: String, portalId: Long, expectedError: String) = {
    rest.as(user)
    announcementResourceClient.as(user)
    val errors = announcementResourceClient.updatePortalAnnouncementWithExpectedError(portalId, "Header", "Message", 403)

    errors.getErrors.asScala.toList should be (List[ErrorCollectionError](
      new ErrorCollectionError(expectedError)
    ))

    val response = getPortalModel(portalId).portal.value
    val announcementResponse = response.announcement
    // The read-back shows editing is denied, but the portal id is still reported for this portal.
    announcementResponse.canEditAnnouncement should be (false)
    announcementResponse.portalId.value should be (portalId)
  }
}
