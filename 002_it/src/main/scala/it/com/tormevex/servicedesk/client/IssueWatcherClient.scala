/*
 * Adds, removes and lists the watchers of an issue through the standard issue REST API, keyed by
 * issue id or key.
 */
package it.com.tormevex.servicedesk.client

import com.atlassian.jira.util.json.{JSONArray, JSONObject}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import spray.json.{JsString, JsValue}

trait IssueWatcherClient extends RestSupport with TestConstants {

  private def issueWatcherRestUrl(issueIdOrKey: String): String = {
    s"rest/api/2/issue/$issueIdOrKey/watchers"
  }

  def addWatcher(username: String, issueKey: String): JsValue = {
    // The request body is a bare JSON string holding the username, not a JSON object.
    rest.postJSON(issueWatcherRestUrl(issueKey), JsString(username))
  }

  def removeWatcher(username: String, issueKey: String): Unit = {
    val deleteUrl = s"${issueWatcherRestUrl(issueKey)}?username=${username}"
    rest.deleteJSON(deleteUrl)
  }

  def getWatchers(issueKey: String) = {
    // Re-parses the spray-json value as a Jira JSONObject so the watchers array can be walked by
    // index, collecting each entry's name into a List.
    val responseJson = new JSONObject(rest.getJSON(issueWatcherRestUrl(issueKey)).toString())
    val watchersArray: JSONArray = responseJson.getJSONArray("watchers")
    (for {
     index <- 0 until watchersArray.length()
    } yield {
     watchersArray.getJSONObject(index).get("name").toString
    }).toList
  }

}
