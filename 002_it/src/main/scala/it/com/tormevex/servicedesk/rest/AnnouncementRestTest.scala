/*
 * Sets the help-center announcement over REST as admin, then reads it back as a second user and
 * checks both the raw text and the HTML rendered from its wiki markup. The ":)" in the header
 * becomes an emoticon image tag and the "[text|url]" in the message becomes an external link.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{AnnouncementResourceClient, CustomerModelsClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class AnnouncementRestTest extends ServiceDeskFunSuite with RestSupport
  with BaseTestData
  with TestConstants
  with ServiceDeskDataRestore
  with ServiceDeskTestMatcher
  with CustomerModelsClient
  with AnnouncementResourceClient{

  test("Admin update HelpCenter Branding Announcement") {
    rest.asAdmin()

    // Passes header and message text containing wiki markup; the second and fourth arguments are
    // left empty.
    val announcement = updateAnnouncement("This is a header :)", "", "My new message [with a link|http://www.google.com]", "")

    // The expected image src is built from the instance's own path, so the assertions hold
    // whatever context path it runs under.
    val contextPath = instanceBaseUrl.getPath
    announcement.header should be("This is a header :)")
    announcement.headerWiki should be ("""<p>This is a header <img class="emoticon" src="""" + contextPath + """/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    announcement.message should be("My new message [with a link|http://www.google.com]")
    announcement.messageWiki should be ("""<p>My new message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")

    // Reading as the asRonald user shows the saved announcement is visible beyond the admin who
    // wrote it.
    rest.asRonald()

    val response = getAnnouncementModel().announcement.value

    response.header should be("This is a header :)")
    // This view's emoticon src carries the /servicedesk/customershim prefix, unlike the update
    // response above, while the link HTML is identical.
    response.headerWiki should be ("""<p>This is a header <img class="emoticon" src="""" + contextPath + """/servicedesk/customershim/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")
    response.message should be("My new message [with a link|http://www.google.com]")
    response.messageWiki should be ("""<p>My new message <a href="http://www.google.com" class="external-link" rel="nofollow" target="_blank">with a link</a></p>""")
  }
}
