// Product test framework (own code): client of the customer portal user search, for Scala callers that build it on the environment.
package com.atlassian.servicedesk.webtest.client.customerportal

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import com.atlassian.servicedesk.webtest.json.models.PickerServiceDeskUserValue
import com.sun.jersey.api.client.{ClientResponse, GenericType}
import io.atlassian.fugue.{Either, Option}
import javax.ws.rs.core.UriBuilder

/**
 * Request paths are resolved against the environment's base URL plus "/rest/servicedesk/1", so the
 * path below carries only "user-search".
 */
class UserSearchClient(env: JIRAEnvironmentData) extends RestClient(env.getBaseUrl.toExternalForm, "/rest/servicedesk/1") {

  /**
   * Option and Either here are fugue's types, through the import, not Scala's.
   */
  def getSearchQueryResults(query: String, projectId: Long, fieldName: String,
                            fieldConfigId: Option[String]): Either[ClientResponse, java.util.List[PickerServiceDeskUserValue]] = {
    // UriBuilder encodes each query value. An absent fieldConfigId still sends the parameter, with
    // no value.
    val uri = UriBuilder.fromPath("user-search")
      .queryParam("query", query)
      .queryParam("projectId", projectId.toString)
      .queryParam("fieldName", fieldName)
      .queryParam("fieldConfigId", fieldConfigId.getOrElse(""))
      .build()
    // The anonymous GenericType subclass keeps the list's element type at runtime, so Jersey can
    // read the JSON array as PickerServiceDeskUserValue items.
    getJSON(uri.toString, new GenericType[java.util.List[PickerServiceDeskUserValue]]() {})
  }
}
