// Product test framework (own code): searches the request types the current user can raise.
package com.atlassian.servicedesk.webtest.client

import java.net.URLEncoder

import com.atlassian.servicedesk.webtest.json.models.search.RequestTypeSearchResponse
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait RequestTypeSearchClient extends RestSupport {

  def searchForRequestTypes(query: String, limit: Int): RequestTypeSearchResponse =
    rest.getJSON(s"rest/servicedesk/search/1/search/request-type?query=${URLEncoder.encode(query, "UTF-8")}&resultLimit=$limit")
      .convertTo[RequestTypeSearchResponse]
}
