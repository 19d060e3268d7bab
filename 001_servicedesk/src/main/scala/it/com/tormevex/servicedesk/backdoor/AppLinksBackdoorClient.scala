/*
 * Calls the applinks backdoor REST resource of the instance under test over plain HTTP. The two
 * create overloads build a JSON config from a map, post it through one private helper and return
 * the response body. The other methods delete every link or set the force-2lo flag. All requests
 * share this instance's single HTTP client and go through execute, which turns IO failures into a
 * RuntimeException that names the request URI.
 */
package it.com.tormevex.servicedesk.backdoor

import java.io.IOException

import com.atlassian.jira.webtests.util.JIRAEnvironmentData
import com.atlassian.pageobjects.TestedProduct
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.HttpClient
import org.apache.http.client.methods._
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{BasicResponseHandler, DefaultHttpClient}
import org.codehaus.jackson.map.ObjectMapper

import scala.collection.JavaConverters._

/**
  * Applinks backdoor client.
  */
class AppLinksBackdoorClient(env: JIRAEnvironmentData) {
  private val DEFAULT_SYSADMIN_CREDENTIALS: UsernamePasswordCredentials = new UsernamePasswordCredentials("sysadmin", "sysadmin")
  /**
   * One client is created per backdoor instance and reused for every request it sends.
   */
  private val httpClient: HttpClient = new DefaultHttpClient

  /**
    * Create a new reciprocal trusted apps applink
    *
    * @param remoteHost The base URL of the remote host the applink is for
    * @return The id of the remote applink
    */
  def createReciprocalTrustedAppsLink(remoteHost: String): String = {
    val jsonMapper: ObjectMapper = new ObjectMapper
    val entity: Map[String, Any] = Map(
      "username" -> "admin",
      "password" -> "admin",
      "baseUrl" -> remoteHost,
      "name" -> "WireMock Confluence",
      "twoWay" -> true,
      "sharedUserBase" -> true,
      "trusted" -> false,
      "skipAuthConfiguration" -> false
    )
    // The Scala map is converted to a java.util.Map so the Jackson mapper writes it as a JSON
    // object with one field per key.
    val jsonString: String = jsonMapper.writeValueAsString(entity.asJava)

    try {
      return createTrustedAppsLink(new StringEntity(jsonString))
    }
    catch {
      // Every failure is rewrapped here, including the RuntimeException already thrown by execute.
      // Callers may therefore get a RuntimeException whose cause is another RuntimeException.
      case e: Exception => {
        throw new RuntimeException(e)
      }
    }
  }

  /**
    * Create a new reciprocal trusted apps applink
    *
    * @param remoteProduct The remote product the applink is for
    * @return The id of the remote applink
    */
  def createReciprocalTrustedAppsLink(remoteProduct: TestedProduct[_]): String = {
    val jsonMapper: ObjectMapper = new ObjectMapper
    // Unlike the overload above, this config takes its credentials from the field and its name
    // from the remote instance id. It sets trusted to true and sends no skipAuthConfiguration key.
    val entity: Map[String, Any] = Map(
      "username" -> DEFAULT_SYSADMIN_CREDENTIALS.getUserName,
      "password" -> DEFAULT_SYSADMIN_CREDENTIALS.getPassword,
      "baseUrl" -> remoteProduct.getProductInstance.getBaseUrl,
      "name" -> remoteProduct.getProductInstance.getInstanceId,
      "twoWay" -> true,
      "sharedUserBase" -> true,
      "trusted" -> true
    )
    val jsonString: String = jsonMapper.writeValueAsString(entity.asJava)

    try {
      return createTrustedAppsLink(new StringEntity(jsonString))
    }
    catch {
      case e: Exception => {
        throw new RuntimeException(e)
      }
    }
  }

  /**
    * Create a new trusted apps applink from the passed json
    *
    * @param config the config to create the link with
    * @return The id of the remote applink
    */
  private def createTrustedAppsLink(config: StringEntity): String = {
    val httpPost: HttpPost = new HttpPost(String.format("%s/rest/applinks-backdoor/latest/applinks", env.getBaseUrl.toExternalForm))

    httpPost.setEntity(config)
    // Without this header the body would not be declared as JSON; StringEntity alone carries no
    // JSON content type.
    httpPost.setHeader("content-type", "application/json")

    return execute(httpPost)
  }

  /**
    * Delete all applinks
    */
  def deleteAllAppLinks() {
    val request: HttpDelete = new HttpDelete(String.format("%s/rest/applinks-backdoor/latest/applinks", env.getBaseUrl.toExternalForm))

    // The response body is discarded; only a failure is surfaced, as a RuntimeException.
    execute(request)
  }

  def force2LO() {
    // Sets the force-2lo flag to true; doNotForce2LO sends the same request with false.
    val request: HttpGet = new HttpGet(String.format("%s/rest/applinks-backdoor/latest/applinks/force-2lo?state=true", env.getBaseUrl.toExternalForm))

    execute(request)
  }

  def doNotForce2LO() {
    val request: HttpGet = new HttpGet(String.format("%s/rest/applinks-backdoor/latest/applinks/force-2lo?state=false", env.getBaseUrl.toExternalForm))

    execute(request)
  }

  private def execute(request: HttpUriRequest): String = {
    try {
      // BasicResponseHandler returns the body as a string. For a status of 300 or above it throws
      // HttpResponseException, an IOException, so bad statuses also end up in the catch below.
      return httpClient.execute(request, new BasicResponseHandler)
    }
    catch {
      case e: IOException => {
        throw new RuntimeException(String.format("Unable to complete request %s", request.getURI.toASCIIString), e)
      }
    }
  }
}
