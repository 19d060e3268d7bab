/*
 * Wraps the service desk report endpoints for integration tests: each method builds a URL from
 * serviceDeskUrl, sends JSON through rest from RestSupport and converts the reply into a response
 * model. Each operation has a plain variant and a WithFailure variant that also passes an expected
 * status code to the rest helper and parses the reply as an ErrorCollectionResponse. Creation and
 * its validation use fixed "/report/new" paths, while edit, get and delete address a report by id
 * in the path.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait ReportClient extends RestSupport with TestConstants {
  private def validateAddReportURL(projectKey: String) = serviceDeskUrl(projectKey) + "/report/new/validate"

  private def addReportURL(projectKey: String) = serviceDeskUrl(projectKey) + "/report/new"

  /**
   * The get, delete and edit URLs are built the same way and differ only by the HTTP verb sent;
   * for reportId "5" each gives serviceDeskUrl(projectKey) + "/report/5".
   */
  private def getReportURL(projectKey: String, reportId: String) = serviceDeskUrl(projectKey) + "/report/" + reportId

  private def deleteReportURL(projectKey: String, reportId: String) = serviceDeskUrl(projectKey) + "/report/" + reportId

  private def editReportURL(projectKey: String, reportId: String) = serviceDeskUrl(projectKey) + "/report/" + reportId

  /**
   * The id sits in the path before "/validate", so validating an edit targets an existing report,
   * unlike the "/report/new/validate" path used for validating a creation.
   */
  private def validateEditReportURL(projectKey: String, reportId: String) = serviceDeskUrl(projectKey) + "/report/" + reportId + "/validate"

  def validateReport(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                     order: Integer, series: List[AddSeriesRequest]): ValidateReportResponse = {
    // reportId.toLong throws NumberFormatException for a non-numeric string such as "abc" before
    // any request is sent, so even the create and validate-create calls need a numeric id string.
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    // Validation of a new report goes out as a PUT, while the create call below uses POST.
    rest.putJSON(validateAddReportURL(projectKey), AddOrEditReportRequest.me2json(request)).convertTo[ValidateReportResponse]
  }

  def validateReportWithFailure(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                                order: Integer, series: List[AddSeriesRequest], statusCode: Int): ErrorCollectionResponse = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    // statusCode is handed to putJSONWithError, and the reply body is read as an error collection
    // rather than a validation result.
    rest.putJSONWithError(validateAddReportURL(projectKey), AddOrEditReportRequest.me2json(request), statusCode).convertTo[ErrorCollectionResponse]
  }

  def createReport(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                   order: Integer, series: List[AddSeriesRequest]): Report = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    // The created report comes back in the POST response, so callers can read it from the returned
    // Report without a separate getReport call.
    rest.postJSON(addReportURL(projectKey), AddOrEditReportRequest.me2json(request)).convertTo[Report]
  }

  def createReportWithFailure(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                              order: Integer, series: List[AddSeriesRequest], statusCode: Int): ErrorCollectionResponse = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    rest.postJSONWithError(addReportURL(projectKey), AddOrEditReportRequest.me2json(request), statusCode).convertTo[ErrorCollectionResponse]

  }

  def validateEditReport(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                         order: Integer, series: List[AddSeriesRequest]): ValidateReportResponse = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    // The same reportId is used twice: once in the URL path and once, converted to Long, in the
    // request body.
    rest.putJSON(validateEditReportURL(projectKey, reportId), AddOrEditReportRequest.me2json(request)).convertTo[ValidateReportResponse]
  }

  def validateEditReportWithFailure(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                                    order: Integer, series: List[AddSeriesRequest], statusCode: Int): ErrorCollectionResponse = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    rest.putJSONWithError(validateEditReportURL(projectKey, reportId), AddOrEditReportRequest.me2json(request), statusCode).convertTo[ErrorCollectionResponse]
  }

  def editReport(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                 order: Integer, series: List[AddSeriesRequest]): Report = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    // Editing is a PUT to the same URL that getReport reads and deleteReport removes.
    rest.putJSON(editReportURL(projectKey, reportId), AddOrEditReportRequest.me2json(request)).convertTo[Report]
  }

  def editReportWithFailure(projectKey: String, reportId: String, serviceDeskId: Long, reportName: String,
                            order: Integer, series: List[AddSeriesRequest], statusCode: Int): ErrorCollectionResponse = {
    val request = AddOrEditReportRequest(reportId.toLong, serviceDeskId, reportName, order, series)
    rest.putJSONWithError(editReportURL(projectKey, reportId), AddOrEditReportRequest.me2json(request), statusCode).convertTo[ErrorCollectionResponse]
  }

  def getReport(projectKey: String, reportId: String): ServiceDeskReportResponse = {
    rest.getJSON(getReportURL(projectKey, reportId)).convertTo[ServiceDeskReportResponse]
  }

  def getReportWithFailure(projectKey: String, reportId: String, statusCode: Int): ErrorCollectionResponse = {
    rest.getJSONWithError(getReportURL(projectKey, reportId), statusCode).convertTo[ErrorCollectionResponse]
  }

  def deleteReport(projectKey: String, reportId: String): Unit = {
    // The delete response is discarded, so this returns Unit.
    rest.deleteJSON(deleteReportURL(projectKey, reportId))
  }

  def deleteReportWithFailure(projectKey: String, reportId: String, statusCode: Int): ErrorCollectionResponse = {
    // The null argument sits in the slot where the PUT and POST helpers take a JSON body;
    // deleteReport passes no such argument.
    rest.deleteJSONWithError(deleteReportURL(projectKey, reportId), null, statusCode).convertTo[ErrorCollectionResponse]
  }

  def getSomeAddSeriesRequest: AddSeriesRequest = {
    // Gives tests a ready-made series for building the series list of create or edit requests; the
    // last field is an empty string.
    AddSeriesRequest("sd.series.type.created.count", "label", "#d04437", "")
  }

}
