/*
 * Drives the REST endpoints for a report's series during integration tests. It builds series URLs
 * under a project's service desk, sends AddSeriesRequest bodies through the shared rest client,
 * and decodes the reply. Success calls return the updated Report. The WithFailure variants pass an
 * expected status code and decode the error body instead. Create posts to the report's series
 * collection, while edit and delete address one series, so the series id has to come from a Report
 * returned earlier.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.AddSeriesRequest
import it.com.tormevex.servicedesk.json.models.AddSeriesRequest._
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse._
import it.com.tormevex.servicedesk.json.models.Report
import it.com.tormevex.servicedesk.json.models.Report._

trait AddSeriesClient extends RestSupport with TestConstants {

  /**
   * For project "SD" and report "5" this yields serviceDeskUrl("SD") followed by
   * "/report/5/series".
   */
  val addSeriesURL: (String, String) => String = { (projectKey, reportId) =>
    s"${serviceDeskUrl(projectKey)}/report/$reportId/series"
  }
  val editAndDeleteSeriesURL: (String, String, String) => String = { (projectKey, reportId, seriesID) =>
    s"${serviceDeskUrl(projectKey)}/report/$reportId/series/$seriesID"
  }

  /**
   * Returns the whole report as the server sends it back, so callers find the new series inside it
   * rather than getting a bare series.
   */
  def createSeries(projectKey: String, reportId: String, seriesTypeKey: String, label: String, color: String, jql: String): Report = {
    val request = AddSeriesRequest(seriesKey = seriesTypeKey, label = label, color = color, jql = jql)
    rest.postJSON(addSeriesURL(projectKey, reportId), request).convertTo[Report]
  }

  /**
   * statusCode is the HTTP status the call is expected to fail with, handed to postJSONWithError
   * before the body is read as an error collection.
   */
  def createSeriesWithFailure(projectKey: String, reportId: String, seriesTypeKey: String, label: String, color: String, jql: String, statusCode: Int): ErrorCollectionResponse = {
    val request = AddSeriesRequest(seriesKey = seriesTypeKey, label = label, color = color, jql = jql)
    rest.postJSONWithError(addSeriesURL(projectKey, reportId), request, statusCode).convertTo[ErrorCollectionResponse]
  }

  /**
   * Sends the full request, so label, colour, JQL and type key all replace the stored values at
   * once.
   */
  def editSeries(projectKey: String, reportId: String, seriesId: String, seriesTypeKey: String, label: String, color: String, jql: String): Report = {
    val request = AddSeriesRequest(seriesKey = seriesTypeKey, label = label, color = color, jql = jql)
    rest.putJSON(editAndDeleteSeriesURL(projectKey, reportId, seriesId), request).convertTo[Report]
  }

  def editSeriesWithFailure(projectKey: String, reportId: String, seriesId: String, seriesTypeKey: String, label: String, color: String, jql: String, statusCode: Int): ErrorCollectionResponse = {
    val request = AddSeriesRequest(seriesKey = seriesTypeKey, label = label, color = color, jql = jql)
    rest.putJSONWithError(editAndDeleteSeriesURL(projectKey, reportId, seriesId), request, statusCode).convertTo[ErrorCollectionResponse]
  }

  /**
   * The response body is ignored, so a successful delete gives the caller nothing to inspect.
   */
  def deleteSeries(projectKey: String, reportId: String, seriesId: String): Unit = {
    rest.deleteJSON(editAndDeleteSeriesURL(projectKey, reportId, seriesId))
  }

  def deleteSeriesWithFailure(projectKey: String, reportId: String, seriesId: String, statusCode: Int): ErrorCollectionResponse = {
    // Passes null as the body because a delete carries no request payload.
    rest.deleteJSONWithError(editAndDeleteSeriesURL(projectKey, reportId, seriesId), null, statusCode).convertTo[ErrorCollectionResponse] //should always fail
  }

}
