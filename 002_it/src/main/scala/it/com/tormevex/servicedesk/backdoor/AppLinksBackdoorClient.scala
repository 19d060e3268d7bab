/*
 * Drives the application-links backdoor REST endpoint of the JIRA instance under test through
 * Apache HttpClient. It can create a two-way trusted link to another tested product or delete
 * every link. Both operations go through execute, which adds Basic authentication with fixed
 * sysadmin credentials and returns the response body as a string.
 */
package it.com.tormevex.servicedesk.backdoor

import java.io.IOException

import com.atlassian.jira.webtests.util.JIRAEnvironmentData
import com.atlassian.pageobjects.TestedProduct
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.{HttpDelete, HttpPost, HttpUriRequest}
import org.apache.http.entity.StringEntity
import org.apache.http.impl.auth.BasicScheme
import org.apache.http.impl.client.{BasicResponseHandler, DefaultHttpClient}
import org.codehaus.jackson.map.ObjectMapper

class AppLinksBackdoorClient(env: JIRAEnvironmentData) {
  private val DEFAULT_SYSADMIN_CREDENTIALS: UsernamePasswordCredentials = new UsernamePasswordCredentials("admin", "admin")
  private val httpClient: HttpClient = new DefaultHttpClient

  def createReciprocalTrustedAppsLink(remoteProduct: TestedProduct[_]): String = {
    val jsonMapper: ObjectMapper = new ObjectMapper
    import scala.collection.JavaConverters._
    // The instance id of the remote product becomes the link name. The map is converted to a
    // java.util.Map so that Jackson writes it as a plain JSON object.
    val entity = Map("username" -> DEFAULT_SYSADMIN_CREDENTIALS.getUserName, "password" -> DEFAULT_SYSADMIN_CREDENTIALS.getPassword, "baseUrl" -> remoteProduct.getProductInstance.getBaseUrl, "name" -> remoteProduct.getProductInstance.getInstanceId, "twoWay" -> true, "sharedUserBase" -> true, "trusted" -> true)
    val jsonString: String = jsonMapper.writeValueAsString(entity.asJava)
    try {
      return createTrustedAppsLink(new StringEntity(jsonString))
    }
    catch {
      // Any exception from building the entity or sending the request is rethrown wrapped in an
      // unchecked RuntimeException.
      case e: Exception => {
        throw new RuntimeException(e)
      }
    }
  }

  private def createTrustedAppsLink(config: StringEntity): String = {
    val httpPost: HttpPost = new HttpPost(env.getBaseUrl.toExternalForm + "/rest/applinks-backdoor/latest/applinks")
    httpPost.setEntity(config)
    httpPost.setHeader("content-type", "application/json")
    execute(httpPost)
  }

  def deleteAllAppLinks(): Unit = {
    val request: HttpDelete = new HttpDelete(env.getBaseUrl.toExternalForm + "/rest/applinks-backdoor/latest/applinks")
    execute(request)
  }

  private def execute(request: HttpUriRequest): String = {
    try {
      // The Authorization header is sent up front instead of waiting for a 401 challenge.
      // BasicResponseHandler throws HttpResponseException, which is an IOException, for any status
      // of 300 or above, so error statuses also end in the RuntimeException below.
      request.addHeader(BasicScheme.authenticate(DEFAULT_SYSADMIN_CREDENTIALS, "UTF-8", false))
      val res: String = httpClient.execute(request, new BasicResponseHandler)
      return res
    }
    catch {
      case e: IOException => {
        throw new RuntimeException("Unable to complete request " + request.getURI.toASCIIString, e)
      }
    }
  }
}
