/*
 * Supplies fixed strings for a knowledge-base link and assembles them into one expected link
 * response that tests mixing in this trait can compare against.
 */
package it.com.tormevex.servicedesk.data.constants

import it.com.tormevex.servicedesk.json.models.ConfluenceKBLinkResponse

trait KBTestConstants {
  final val appLinkId = "notanactualiddon'tusethistogetanapplink"
  final val spaceKey = "spaaaaaaace"
  final val spaceName = "aperture"
  final val spaceUrl = "http://print\"hello world\".url"
  final val appName = "totallyaconfluenceinstance"
  final val appUrl = "http://goto10.url"
  /**
   * Arguments go in this order: link id, app name, app URL, space key, space name, space URL.
   */
  final val testLink = new ConfluenceKBLinkResponse(appLinkId, appName, appUrl, spaceKey, spaceName, spaceUrl)
}
