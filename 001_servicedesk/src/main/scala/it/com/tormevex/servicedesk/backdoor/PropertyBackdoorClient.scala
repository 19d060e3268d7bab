/*
 * Reads a property stored against a comment through the backdoor and deserialises the JSON reply
 * into a map.
 */
package it.com.tormevex.servicedesk.backdoor

import java.util

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

class PropertyBackdoorClient(envData: JIRAEnvironmentData) extends BaseBackdoorClient[PropertyBackdoorClient] (envData) {

  def getCommentProperties(commentId: String, propertyKey: String): java.util.Map[String, Object] = {
    resource(commentId, propertyKey).get(classOf[util.Map[String, Object]])
  }

  private def resource(commentId: String, propertyKey: String): WebResource = {
    // Builds the path sdcommentprop/commentId/propertyKey beneath the shared backdoor root.
    baseBackDoorResource.path("sdcommentprop").path(commentId).path(propertyKey)
  }

}
