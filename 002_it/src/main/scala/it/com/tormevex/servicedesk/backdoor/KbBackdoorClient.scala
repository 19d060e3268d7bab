/*
 * Links a service desk to a knowledge base space, or unlinks it, through backdoor GET calls that
 * carry the keys as query parameters. Each reply is read as a String only so the request runs, and
 * is then dropped.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData

case class KbBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[KbBackdoorClient](env) {
  def linkServiceDeskToSpaceUsingPrimaryAppLink(serviceDeskKey: String, spaceKey: String): Unit = {
    baseBackDoorResource
      .path("kb")
      .path("linkWithPrimaryAppLink")
      .queryParam("serviceDeskKey", serviceDeskKey)
      .queryParam("spaceKey", spaceKey)
      .get(classOf[String])
  }

  def unlinkServiceDesk(serviceDeskKey: String): Unit = {
    baseBackDoorResource
      .path("kb")
      .path("unlink")
      .queryParam("serviceDeskKey", serviceDeskKey)
      .get(classOf[String])
  }
}
