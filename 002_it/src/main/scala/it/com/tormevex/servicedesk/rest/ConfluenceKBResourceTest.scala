/*
 * Tests the knowledge-base link REST resource on project one through the client helpers. Each test
 * first signs in as admin and creates a Confluence link from the fixed fields below, then checks
 * the response with beLike. The update test then overwrites that same project's link. The helpers
 * take their fields in a different order than the response constructor, so each expected object is
 * built in constructor order.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ServiceDeskAdminClient
import it.com.tormevex.servicedesk.client.KBLinkClient
import it.com.tormevex.servicedesk.json.models.ConfluenceKBLinkResponse
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers.beLike
import org.junit.runner.RunWith
import org.scalatest.BeforeAndAfterEach
import org.scalatest.junit.JUnitRunner

@RunWith(value = classOf[JUnitRunner])
class ConfluenceKBResourceTest extends ServiceDeskFunSuite with RestSupport with KBLinkClient with BasicTestSetup with BeforeAndAfterEach with ServiceDeskAdminClient with ServiceDeskTestMatcher {

  val appLinkId = "notanactualiddon'tusethistogetanapplink"
  val spaceKey = "spaaaaaaace"
  val spaceName = "aperture"
  val spaceUrl = "http://print\"hello world\".url"
  val appName = "totallyaconfluenceinstance"
  val appUrl = "http://goto10.url"

  /**
   * Constructor order is link id, app name, app URL, space key, space name, space URL, unlike the
   * helper order in createKBLink.
   */
  val testLink = new ConfluenceKBLinkResponse(appLinkId, appName, appUrl, spaceKey, spaceName, spaceUrl)

  test("Add KB Link") {
    rest as ADMIN

    val created = createKBLink(projectOneKey, appLinkId, spaceKey, appName, appUrl, spaceName, spaceUrl)
    created should beLike(testLink)
  }

  test("Update KB Link") {
    rest asAdmin()

    val created = createKBLink(projectOneKey, appLinkId, spaceKey, appName, appUrl, spaceName, spaceUrl)
    // In helper order, "these" is the link id, "are" the space key, "all" the app name and
    // "strings" the app URL, which gives the reordered expectation on the next line.
    val updated = updateKBLink(projectOneKey, "these", "are", "all", "strings", "no", "logic")
    val update = new ConfluenceKBLinkResponse("these", "all", "strings", "are", "no", "logic")

    created should beLike(testLink)
    updated should beLike(update)
  }

}
