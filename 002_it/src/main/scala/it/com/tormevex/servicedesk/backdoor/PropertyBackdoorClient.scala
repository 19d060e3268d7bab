/*
 * Reads Service Desk comment properties through the backdoor REST endpoint, looking each one up by
 * comment id and property key.
 */
package it.com.tormevex.servicedesk.backdoor

import java.util

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource

class PropertyBackdoorClient(envData: JIRAEnvironmentData)
  extends BaseBackdoorClient[PropertyBackdoorClient](envData)
{
  def getCommentProperties(commentId: String, propertyKey: String): util.Map[String, Object] = {
    resource(commentId, propertyKey).get(classOf[util.Map[String, Object]])
  }

  /**
   * Builds the path sdcommentprop/{commentId}/{propertyKey} under the backdoor base, using both
   * segments exactly as given.
   */
  private def resource(commentId: String, propertyKey: String): WebResource = {
    baseBackDoorResource
      .path("sdcommentprop")
      .path(commentId)
      .path(propertyKey)
  }
}
