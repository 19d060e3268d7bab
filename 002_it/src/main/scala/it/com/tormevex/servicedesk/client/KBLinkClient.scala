/*
 * Manages the link between a service desk project and a knowledge base space. It can read the
 * link, delete it, or create and update it. Create and update both POST to a URL that carries the
 * application link id and space key.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait KBLinkClient extends RestSupport with TestConstants {

  val kbUrl: String => String = projectKey => s"${serviceDeskUrl(projectKey)}/kb"
  /**
   * For project P, link L and space S, this builds P's kb URL followed by /L/space/S.
   */
  val updateUrl: (String, String, String) => String = (projectKey, appLinkId, spaceKey) => s"${kbUrl(projectKey)}/$appLinkId/space/$spaceKey"
  val deleteUrl: String => String = projectKey => kbUrl(projectKey)

  def getKBLink(projectKey: String): ConfluenceKBLinkResponse = {
    rest.getJSON(kbUrl(projectKey)).convertTo[ConfluenceKBLinkResponse]
  }

  def deleteKBLink(projectKey: String, queueId: Int): Unit = {
    rest.deleteJSON(deleteUrl(projectKey))
  }

  def createKBLink(projectKey: String, appLinkId: String, spaceKey: String, appName: String, appUrl: String, spaceName: String, spaceUrl: String): ConfluenceKBLinkResponse = {
    // Creating sends exactly the same request to the same URL as updating.
    updateKBLink(projectKey, appLinkId, spaceKey, appName, appUrl, spaceName, spaceUrl)
  }

  def updateKBLink(projectKey: String, appLinkId: String, spaceKey: String, appName: String, appUrl: String, spaceName: String, spaceUrl: String): ConfluenceKBLinkResponse = {
    val request = KBLinkRequest(
      appName,
      appUrl,
      spaceName,
      spaceUrl)

    rest.postJSON(updateUrl(projectKey, appLinkId, spaceKey), request).convertTo[ConfluenceKBLinkResponse]
  }
}
