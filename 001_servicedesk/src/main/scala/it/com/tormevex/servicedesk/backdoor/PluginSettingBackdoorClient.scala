/*
 * Posts JSON requests to the backdoor's pluginSettings resource to store or delete a plugin
 * setting by key, and reads the plain-text reply as a Boolean.
 */
package it.com.tormevex.servicedesk.backdoor

import java.util

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource
import javax.ws.rs.core.MediaType
import org.codehaus.jackson.map.ObjectMapper

case class PluginSettingBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[PluginSettingBackdoorClient](env) {

  def setPluginSetting(key: String, value: Object): Boolean = {
    // Jackson serialises this map into a JSON object with key and value fields, which becomes the
    // POST body.
    val params = new util.HashMap[String, Object]()
    params.put("key", key)
    params.put("value", value)

    val responseString: String = basePluginSettingResource
      .path("set")
      .`type`(MediaType.APPLICATION_JSON_TYPE)
      .post(classOf[String], new ObjectMapper().writeValueAsString(params))
    // Scala's toBoolean accepts only true or false, ignoring case, so any other reply body throws
    // IllegalArgumentException.
    responseString.toBoolean
  }

  def removePluginSetting(key: String): Boolean = {
    val params = new util.HashMap[String, Object]()
    params.put("key", key)

    val responseString: String = basePluginSettingResource
      .path("remove")
      .`type`(MediaType.APPLICATION_JSON_TYPE)
      .post(classOf[String], new ObjectMapper().writeValueAsString(params))
    responseString.toBoolean
  }

  private def basePluginSettingResource: WebResource = baseBackDoorResource.path("pluginSettings")
}
