// Product test framework (own code): a page of a queue's issue list (JQL, columns, paging), with its hash to ask only for changes.
package com.atlassian.servicedesk.webtest.client

import com.atlassian.servicedesk.webtest.json.models.IssueListResponse
import com.sun.jersey.api.client.ClientResponse
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json._
import DefaultJsonProtocol._

trait IssueListClient extends RestSupport {

  /** The page, or the status the server refused it with. */
  def getIssueList(projectKey: String, jql: String, columns: List[String], startIndex: Int, issuesPerPage: Int): Either[Int, IssueListResponse] =
    post(s"rest/servicedesk/1/$projectKey/issuelist", JsObject(
      "jql" -> JsString(jql), "columnNames" -> columns.toJson, "startIndex" -> JsNumber(startIndex), "issuesPerPage" -> JsNumber(issuesPerPage)))

  /** The page when the list has changed since the given hash; else the status (304 when unchanged). */
  def getIssueListIfUpdated(projectKey: String, jql: String, columns: List[String], startIndex: Int, issuesPerPage: Int,
                            issueHash: String): Either[Int, IssueListResponse] =
    post(s"rest/servicedesk/1/$projectKey/issuelist/ifupdated", JsObject(
      "jql" -> JsString(jql), "columnNames" -> columns.toJson, "startIndex" -> JsNumber(startIndex), "issuesPerPage" -> JsNumber(issuesPerPage),
      "issueHash" -> JsString(issueHash)))

  private def post(url: String, body: JsValue): Either[Int, IssueListResponse] = {
    val response = rest.resource(url).accept("application/json").`type`("application/json").post(classOf[ClientResponse], body.compactPrint)
    if (response.getStatus == 200) Right(JsonParser(response.getEntity(classOf[String])).convertTo[IssueListResponse])
    else { response.close(); Left(response.getStatus) }
  }
}
