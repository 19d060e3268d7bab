/*
 * Queries the user-search REST endpoint through the rest client from RestSupport and decodes the
 * JSON reply into a list of picker user values.
 */
package it.com.tormevex.servicedesk.client.customerportal.usersearch

import com.atlassian.servicedesk.plugins.easyforms.json.JsonResponseFormats._
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.PickerServiceDeskUserValue
import javax.ws.rs.core.UriBuilder

trait UserSearchClient extends RestSupport with TestConstants {
  val userSearchUrl = "rest/servicedesk/1/user-search"

  def getSearchQueryResults(
    query: String,
    projectId: Long,
    fieldName: String,
    fieldConfigId: Option[String]): List[PickerServiceDeskUserValue] = {
    // An absent fieldConfigId is still sent as an empty parameter, so all four parameters always
    // appear; UriBuilder encodes each value.
    val uri = UriBuilder.fromPath(userSearchUrl)
      .queryParam("query", query)
      .queryParam("projectId", projectId.toString)
      .queryParam("fieldName", fieldName)
      .queryParam("fieldConfigId", fieldConfigId.getOrElse(""))
      .build()
    // The reply must decode as a JSON array of user values, or conversion throws.
    rest.getJSON(uri.toString).convertTo[List[PickerServiceDeskUserValue]]
  }
}
