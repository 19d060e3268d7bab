/*
 * Searches the shared portal's knowledge base articles through a REST endpoint and converts the
 * JSON reply into a KBArticleSearchResponse.
 */
package it.com.tormevex.servicedesk.client

import com.atlassian.servicedesk.webtest.json.models.KBArticleSearchResponse
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport

class SharedPortalResourceClient extends RestSupport with TestConstants {

  val kbArticleSearchUrl = "rest/servicedesk/1/servicedesk/sharedportal/kb/articles?query="

  def searchForArticles(queryString: String): KBArticleSearchResponse = {
    // The query text is appended right after "query=" with no change, so the caller supplies any
    // URL encoding it needs.
    rest.getJSON(kbArticleSearchUrl + queryString).convertTo[KBArticleSearchResponse]
  }

}
