/*
 * Manages the condition definitions attached to an SLA time metric and lists the conditions a
 * project offers, for integration tests. Add and remove send the same MetricConditionRequest
 * (plugin key, factory key, condition id, condition type) to the metric's definition URL with POST
 * and DELETE. Removal therefore identifies a condition by those four values, not by an id in the
 * path. Every operation has a WithError twin that passes an expected status code and decodes the
 * body as an ErrorCollectionResponse.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait TimeMetricDefinitionClient extends RestSupport with TestConstants {

  /**
   * Same /sla/metric base as metricBaseUrlByProjectKey in TimeMetricClient. metricConditionUrlById
   * adds the id and /definition, so id 7 gives …/sla/metric/7/definition.
   */
  val metricConditionBaseUrlByProjectKey = (projectKey: String) =>
    serviceDeskUrl(projectKey) + "/sla/metric"

  val metricConditionUrlById = (projectKey: String, metricId: Long) =>
    s"${metricConditionBaseUrlByProjectKey(projectKey)}/$metricId/definition"

  /**
   * One endpoint returns both hit and match conditions in a single ConditionsResponse.
   */
  val conditionUrlByProjectKey = (projectKey: String) =>
    serviceDeskUrl(projectKey) + "/sla/conditions/available"

  def getAllMetricConditions(projectKey: String, metricId: Long): MetricConditionsResponse =
    rest.getJSON(metricConditionUrlById(projectKey, metricId)).convertTo[MetricConditionsResponse]

  def getAllMetricConditionsWithError(projectKey: String, metricId: Long, statusCode: Int): ErrorCollectionResponse =
    rest.getJSONWithError(metricConditionUrlById(projectKey, metricId), statusCode).convertTo[ErrorCollectionResponse]

  def addMetricCondition(projectKey: String, metricId: Long,
                         pluginKey: String, factoryKey: String, conditionId: String, conditionType: String): MetricConditionResponse = {
    rest.postJSON(metricConditionUrlById(projectKey, metricId),
      MetricConditionRequest(pluginKey, factoryKey = factoryKey, conditionId = conditionId, conditionType = conditionType))
      .convertTo[MetricConditionResponse]
  }

  def addMetricConditionWithError(projectKey: String, metricId: Long,
                         pluginKey: String, factoryKey: String, conditionId: String, conditionType: String, statusCode: Int): ErrorCollectionResponse = {
    rest.postJSONWithError(metricConditionUrlById(projectKey, metricId),
      MetricConditionRequest(pluginKey, factoryKey = factoryKey, conditionId = conditionId, conditionType = conditionType),
      statusCode).convertTo[ErrorCollectionResponse]
  }

  def removeMetricCondition(projectKey: String, metricId: Long,
                            pluginKey: String, factoryKey: String, conditionId: String, conditionType: String): Unit = {
    // This DELETE carries a request body. The method returns Unit, so the response is not decoded.
    rest.deleteJSON(metricConditionUrlById(projectKey, metricId),
      MetricConditionRequest(pluginKey, factoryKey = factoryKey, conditionId = conditionId, conditionType = conditionType))
  }

  def removeMetricConditionWithError(projectKey: String, metricId: Long,
                            pluginKey: String, factoryKey: String, conditionId: String, conditionType: String, statusCode: Int): ErrorCollectionResponse = {
    rest.deleteJSONWithError(metricConditionUrlById(projectKey, metricId),
      MetricConditionRequest(pluginKey, factoryKey = factoryKey, conditionId = conditionId, conditionType = conditionType),
      statusCode).convertTo[ErrorCollectionResponse]
  }

  /**
   * Fetches the whole ConditionsResponse and keeps only one list. Calling this together with
   * getAvailableMatchConditions makes two requests, because neither caches the response.
   */
  def getAvailableHitConditions(projectKey: String): List[ConditionResponse] =
    rest.getJSON(conditionUrlByProjectKey(projectKey)).convertTo[ConditionsResponse].hitConditions

  def getAvailableMatchConditions(projectKey: String): List[ConditionResponse] =
    rest.getJSON(conditionUrlByProjectKey(projectKey)).convertTo[ConditionsResponse].matchConditions

  def getAvailableConditionsWithError(projectKey: String, statusCode: Int): ErrorCollectionResponse =
    rest.getJSONWithError(conditionUrlByProjectKey(projectKey), statusCode).convertTo[ErrorCollectionResponse]
}
