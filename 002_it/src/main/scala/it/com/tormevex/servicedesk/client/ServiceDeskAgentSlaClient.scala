/*
 * Tests a project's agent time-metric endpoints: list, create, read, update and delete, all built
 * on one base path keyed by project. Success methods decode the matching model. Each WithError
 * method passes an expected status code and decodes an error collection instead.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{ErrorCollectionResponse, MetricParams, MetricRequest, TimeMetricEntry}

trait ServiceDeskAgentSlaClient extends RestSupport with TestConstants {
  val metricBaseUrlByProjectKey = (projectKey: String) => s"rest/servicedesk/1/servicedesk/agent/$projectKey/sla/metrics"

  /**
   * For project "SD" and metric 5 this gives
   * "rest/servicedesk/1/servicedesk/agent/SD/sla/metrics/5".
   */
  val metricByIdUrl = (projectKey: String, metricId: Long) => s"${metricBaseUrlByProjectKey(projectKey)}/$metricId"

  def getTimeMetrics(projectKey: String): MetricParams = {
    rest.getJSON(metricBaseUrlByProjectKey(projectKey)).convertTo[MetricParams]
  }

  def getTimeMetricsWithError(projectKey: String, statusCode: Int): ErrorCollectionResponse = {
    rest.getJSONWithError(metricBaseUrlByProjectKey(projectKey), statusCode).convertTo[ErrorCollectionResponse]
  }

  def createTimeMetric(projectKey: String, metricRequest: MetricRequest): TimeMetricEntry = {
    // Creation posts to the collection path, not to a by-id path.
    rest.postJSON(metricBaseUrlByProjectKey(projectKey), MetricRequest.me2json(metricRequest)).convertTo[TimeMetricEntry]
  }

  def createTimeMetricWithError(projectKey: String, metricRequest: MetricRequest, statusCode: Int): ErrorCollectionResponse = {
    rest.postJSONWithError(metricBaseUrlByProjectKey(projectKey), MetricRequest.me2json(metricRequest), statusCode).convertTo[ErrorCollectionResponse]
  }

  def updateTimeMetric(projectKey: String, metricRequest: MetricRequest): TimeMetricEntry = {
    // The target id is read from the request itself. If that id is None, .get throws
    // NoSuchElementException before any HTTP call is made.
    rest.putJSON(metricByIdUrl(projectKey, metricRequest.id.get), MetricRequest.me2json(metricRequest)).convertTo[TimeMetricEntry]
  }

  def getTimeMetric(projectKey: String, metricId: Int): TimeMetricEntry = {
    // The Int metricId widens to Long for metricByIdUrl.
    rest.getJSON(metricByIdUrl(projectKey, metricId)).convertTo[TimeMetricEntry]
  }

  def getTimeMetricWithError(projectKey: String, metricId: Int, statusCode: Int): ErrorCollectionResponse = {
    rest.getJSONWithError(metricByIdUrl(projectKey, metricId), statusCode).convertTo[ErrorCollectionResponse]
  }

  def deleteTimeMetric(projectKey: String, metricId: Int): Unit = {
    rest.deleteJSON(metricByIdUrl(projectKey, metricId))
  }

  def deleteTimeMetricWithError(projectKey: String, metricId: Int, statusCode: Int): ErrorCollectionResponse = {
    // Passes null as the request body.
    rest.deleteJSONWithError(metricByIdUrl(projectKey, metricId), null, statusCode).convertTo[ErrorCollectionResponse]
  }
}
