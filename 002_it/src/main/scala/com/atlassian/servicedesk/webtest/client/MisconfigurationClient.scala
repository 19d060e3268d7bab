// Product test framework (own code): reads, dismisses and fixes a project's permission misconfiguration warning.
package com.atlassian.servicedesk.webtest.client

import javax.ws.rs.core.Response.Status

import com.atlassian.servicedesk.webtest.json.models.MisconfigurationResponse
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
import spray.json._

/**
 * Every URL is built as serviceDeskUrl(projectKey) + "/misconfiguration". The dismiss and fix
 * actions add their own suffix.
 */
trait MisconfigurationClient extends RestSupport with TestConstants {

  private def misconfigurationUrl(projectKey: String) = s"${serviceDeskUrl(projectKey)}/misconfiguration"

  /** None when the project has no warning (an empty answer). */
  def getMisconfigurationErrors(projectKey: String): Option[MisconfigurationResponse] =
    // Only a non-empty JSON object is converted. An empty object such as {}, or any other kind of
    // answer such as an array, gives None.
    rest.getJSON(misconfigurationUrl(projectKey)) match {
      // The object is rebuilt from its matched fields so that it can be passed to convertTo.
      case JsObject(fields) if fields.nonEmpty => Some(JsObject(fields).convertTo[MisconfigurationResponse])
      case _ => None
    }

  /**
   * Returns the error answer as raw JSON, unconverted, for the status the caller expects.
   */
  def getMisconfigurationErrorsExpectError(projectKey: String, status: Status): JsValue =
    rest.getJSONWithError(misconfigurationUrl(projectKey), status.getStatusCode)

  def dismissMisconfigurationErrors(projectKey: String): Unit =
    rest.postJSONNoContent(misconfigurationUrl(projectKey) + "/dismiss")

  /**
   * The expected status defaults to 400 (BAD_REQUEST), and an empty JSON object is sent as the
   * body.
   */
  def dismissMisconfigurationErrorsExpectError(projectKey: String, status: Status = Status.BAD_REQUEST): ErrorCollectionResponse =
    rest.postJSONWithError(misconfigurationUrl(projectKey) + "/dismiss", JsObject(), status.getStatusCode).convertTo[ErrorCollectionResponse]

  def fixMisconfigurationErrors(projectKey: String): Unit =
    rest.postJSONNoContent(misconfigurationUrl(projectKey) + "/fix")

  /**
   * The expected status is fixed at 403, and the answer is dropped.
   */
  def fixMisconfigurationErrorsExpectForbidden(projectKey: String): Unit =
    rest.postJSONWithError(misconfigurationUrl(projectKey) + "/fix", JsObject(), Status.FORBIDDEN.getStatusCode)
}
