/*
 * Turns off one plugin module by sending a PUT with {"enabled": false} to the plugin REST API as
 * admin.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.fixtures.RestSupport

import org.json.JSONObject

import scala.collection.JavaConverters._

trait PluginClient extends RestSupport {
  def disableModule(pluginKey: String, moduleKey: String) = {
    // Runs before the resource is built, so the request goes out as admin.
    rest.asAdmin
    val res = rest.resource(getDisableUrl(pluginKey, moduleKey))(environmentData)

    // Sends the plugin-module media type and returns the response body as a String.
    res.`type`("application/vnd.atl.plugins.plugin.module+json")
      .put(classOf[String], new JSONObject(
        Map("enabled" -> false).asJava
      ).toString)
  }

  private def getDisableUrl(pluginKey: String, moduleKey: String) = {
    // Both keys get a "-key" suffix, e.g. ("p", "m") gives "rest/plugins/1.0/p-key/modules/m-key".
    s"rest/plugins/1.0/$pluginKey-key/modules/$moduleKey-key"
  }
}
