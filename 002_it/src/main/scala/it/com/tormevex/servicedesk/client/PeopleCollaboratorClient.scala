/*
 * Fetches the people collaborators page for a portal and maps the outcome to an Eitherz. A
 * successful parsed page is returned as Rightz, and any other outcome as Leftz carrying the HTTP
 * status code.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.{Eitherz, Leftz, Rightz}
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.CollaboratorsPageResponse

trait PeopleCollaboratorClient extends RestSupport with TestConstants {
  val collaboratorTabUrl: String => String = (portalKey: String) =>
    s"/rest/servicedesk/1/pages/people/collaborators/$portalKey"

  /**
   * Whatever is passed as projectKey becomes the last path segment of the portal URL.
   */
  def getResponse(projectKey: String): Eitherz[Int, CollaboratorsPageResponse] = {
    val response = rest.getJSONOrStatusCode(collaboratorTabUrl(projectKey))

    response match {
      case (200, Some(jsValue)) =>
        import it.com.tormevex.servicedesk.json.models.CollaboratorsPageResponse._
        Rightz(jsValue.convertTo[CollaboratorsPageResponse])
      // This also catches a 200 that came back with no body, which yields Leftz(200).
      case (statusCode, _) => Leftz(statusCode)
    }
  }

}
