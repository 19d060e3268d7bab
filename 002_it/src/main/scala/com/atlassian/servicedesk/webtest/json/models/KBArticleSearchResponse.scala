// Product test framework (own code): knowledge base articles found by a search on the shared portal.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

import scala.collection.JavaConverters._

case class KBArticleSearchResult(id: Long, title: String, url: Option[String])

case class KBArticleSearchResponse(results: List[KBArticleSearchResult]) {
  def getResultsAsJavaList: java.util.List[KBArticleSearchResult] = results.asJava
}

object KBArticleSearchResult extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[KBArticleSearchResult] = jsonFormat3(KBArticleSearchResult.apply)
}

object KBArticleSearchResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[KBArticleSearchResponse] = jsonFormat1(KBArticleSearchResponse.apply)
}
