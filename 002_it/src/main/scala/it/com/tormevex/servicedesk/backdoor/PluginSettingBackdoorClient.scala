/*
 * Sets and removes plugin settings through the backdoor's pluginSettings endpoints. Each call puts
 * its arguments into a HashMap, serialises it with Jackson's ObjectMapper into a JSON body, posts
 * it, and reads the plain text reply as a Boolean.
 */
package it.com.tormevex.servicedesk.backdoor

import java.util

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource
import javax.ws.rs.core.MediaType
import org.codehaus.jackson.map.ObjectMapper

case class PluginSettingBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[PluginSettingBackdoorClient](env) {
  def setPluginSetting(key: String, value: Object): Boolean = {
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("key", key)
    params.put("value", value)
    val responseString = basePluginSettingResource.path("set").`type`(MediaType.APPLICATION_JSON_TYPE)
      .post(classOf[String], new ObjectMapper().writeValueAsString(params))
    // toBoolean accepts only true or false in any letter case; any other reply, an empty body
    // included, throws IllegalArgumentException.
    responseString.toBoolean
  }

  def removePluginSetting(key: String): Boolean = {
    val params: util.HashMap[String, Any] = new util.HashMap[String, Any]
    params.put("key", key)
    val responseString = basePluginSettingResource.path("remove").`type`(MediaType.APPLICATION_JSON_TYPE)
      .post(classOf[String], new ObjectMapper().writeValueAsString(params))
    responseString.toBoolean
  }

  private def basePluginSettingResource: WebResource = {
    baseBackDoorResource.path("pluginSettings")
  }
}
