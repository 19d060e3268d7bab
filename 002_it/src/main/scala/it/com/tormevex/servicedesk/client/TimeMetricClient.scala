/*
 * Creates and reads SLA time metrics of a service desk project for integration tests. Each create
 * call posts a TimeMetricRequest that names the custom field either by name or by id, leaving the
 * other slot None. The WithError variants post the same body, pass the status code they expect to
 * the rest helper, and decode the response as an ErrorCollectionResponse instead of a metric.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{ErrorCollectionResponse, TimeMetricRequest, TimeMetricResponse}

trait TimeMetricClient extends RestSupport with TestConstants {

  /**
   * Collection URL: POSTs here create metrics. metricByIdUrl appends the id, so id 7 gives
   * …/sla/metric/7.
   */
  val metricBaseUrlByProjectKey = (projectKey: String) =>
    serviceDeskUrl(projectKey) + "/sla/metric"

  val metricByIdUrl = (projectKey: String, metricId: Long) =>
    s"${metricBaseUrlByProjectKey(projectKey)}/$metricId"

  def getTimeMetric(projectKey: String, id: Long): TimeMetricResponse = {
    rest.getJSON(metricByIdUrl(projectKey, id)).convertTo[TimeMetricResponse]
  }

  def createTimeMetricByFieldName(projectKey: String, metricName: String, customFieldName: String): TimeMetricResponse = {
    // The field name fills the second request slot, and the id slot stays None.
    rest.postJSON(metricBaseUrlByProjectKey(projectKey), TimeMetricRequest(metricName, Some(customFieldName), None)).convertTo[TimeMetricResponse]
  }

  def createTimeMetricByFieldNameWithError(projectKey: String, metricName: String, customFieldName: String, statusCode: Int): ErrorCollectionResponse = {
    // Same request as createTimeMetricByFieldName. statusCode goes to postJSONWithError as the
    // status the call expects.
    rest.postJSONWithError(metricBaseUrlByProjectKey(projectKey), TimeMetricRequest(metricName, Some(customFieldName), None), statusCode).convertTo[ErrorCollectionResponse]
  }

  def createTimeMetricByFieldId(projectKey: String, metricName: String, customFieldId: Long): TimeMetricResponse = {
    // Mirror of the by-name call: the name slot is None and the id goes in the third slot.
    rest.postJSON(metricBaseUrlByProjectKey(projectKey), TimeMetricRequest(metricName, None, Some(customFieldId))).convertTo[TimeMetricResponse]
  }

  def createTimeMetricByFieldIdWithError(projectKey: String, metricName: String, customFieldId: Long, statusCode: Int): ErrorCollectionResponse = {
    rest.postJSONWithError(metricBaseUrlByProjectKey(projectKey), TimeMetricRequest(metricName, None, Some(customFieldId)), statusCode).convertTo[ErrorCollectionResponse]
  }
}
