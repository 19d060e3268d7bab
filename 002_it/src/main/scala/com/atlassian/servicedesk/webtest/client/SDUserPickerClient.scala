// Product test framework (own code): the user picker search calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

import java.net.URLEncoder

import com.atlassian.servicedesk.webtest.json.models.ParticipantsSearchResponse
import it.com.tormevex.servicedesk.json.models.SDUserPickerResponse

trait SDUserPickerClient extends it.com.tormevex.servicedesk.client.SDUserPickerClient {

  /** The users of the project who may browse and edit its requests; Left holds the status of a refused search. */
  def getUsersWithBrowseAndEditPermissions(projectKey: String, query: String): Either[Int, List[SDUserPickerResponse]] =
    rest.getJSONOrStatusCode(s"/rest/servicedesk/1/servicedesk/$projectKey/users/browse-edit?query=${URLEncoder.encode(query, "UTF-8")}") match {
      case (200, Some(json)) => Right(json.convertTo[List[SDUserPickerResponse]])
      case (statusCode, _) => Left(statusCode)
    }

  /** The users who may be added as participants of the request; Left holds the status of a refused search. */
  def searchParticipants(query: String, issueKey: String): Either[Int, ParticipantsSearchResponse] =
    rest.getJSONOrStatusCode(s"/rest/servicedesk/1/servicedesk/participants/$issueKey/search?query=${URLEncoder.encode(query, "UTF-8")}") match {
      case (200, Some(json)) => Right(json.convertTo[ParticipantsSearchResponse])
      case (statusCode, _) => Left(statusCode)
    }
}
