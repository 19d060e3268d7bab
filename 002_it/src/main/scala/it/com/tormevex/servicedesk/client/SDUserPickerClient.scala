/*
 * Queries the sd-user-search endpoint, either across everything or scoped to one portal key. It
 * returns the HTTP status together with the decoded users, so tests can assert on refused searches
 * too.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.SDUserPickerResponse

trait SDUserPickerClient extends RestSupport with TestConstants {
  /**
   * `query` is inserted as given, with no URL encoding; `("SD", "bob")` gives
   * "/rest/servicedesk/1/servicedesk/sd-user-search/SD?query=bob".
   */
  val userSearchByProjectUrl: (String, String) => String = (portalKey: String, query: String) =>
    s"/rest/servicedesk/1/servicedesk/sd-user-search/$portalKey?query=$query"

  val userSearchUrl: String => String = (query: String) => s"/rest/servicedesk/1/servicedesk/sd-user-search?query=$query"

  /**
   * The arguments arrive as (query, projectKey) and are swapped into the URL function's
   * (portalKey, query) order.
   */
  def searchUsersByProject(query: String, projectKey: String): (Int, List[SDUserPickerResponse]) = {
    val url = userSearchByProjectUrl(projectKey, query)
    // Only status 200 with a body is decoded; any other status, or a 200 without a body, yields
    // `Nil`, so callers must check the code.
    rest.getJSONOrStatusCode(url) match {
      case (200, Some(json)) => (200, json.convertTo[List[SDUserPickerResponse]])
      case (statusCode, _) => (statusCode, Nil)
    }
  }

  def searchUsers(query: String): (Int, List[SDUserPickerResponse]) = {
    val url = userSearchUrl(query)
    rest.getJSONOrStatusCode(url) match {
      case (200, Some(json)) => (200, json.convertTo[List[SDUserPickerResponse]])
      case (statusCode, _) => (statusCode, Nil)
    }
  }
}
