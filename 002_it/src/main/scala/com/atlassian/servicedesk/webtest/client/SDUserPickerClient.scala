// Product test framework (own code): the user picker search calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.json.models.SDUserPickerResponse

trait SDUserPickerClient extends it.com.tormevex.servicedesk.client.SDUserPickerClient {

  /** The users of the project who may browse and edit its requests; Left holds the status of a refused search. */
  def getUsersWithBrowseAndEditPermissions(projectKey: String, query: String): Either[Int, List[SDUserPickerResponse]] =
    rest.getJSONOrStatusCode(s"/rest/servicedesk/1/servicedesk/$projectKey/users/browse-edit?query=$query") match {
      case (200, Some(json)) => Right(json.convertTo[List[SDUserPickerResponse]])
      case (statusCode, _) => Left(statusCode)
    }
}
