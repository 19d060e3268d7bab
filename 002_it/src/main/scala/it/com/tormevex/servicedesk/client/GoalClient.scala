/*
 * Reads and replaces the goals of one SLA metric in a service desk project over REST. The error
 * variants expect a given HTTP status and decode an error collection instead of the goals.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait GoalClient extends RestSupport with TestConstants {
  /**
   * This is a function value, not a method. For project P and metric 5 it yields P's service desk
   * URL followed by /sla/metric/5/goals, and all four calls share it.
   */
  val goalsBaseUrl = (projectKey: String, metricId: Long) => s"${serviceDeskUrl(projectKey)}/sla/metric/$metricId/goals"

  def getAll(projectKey: String, metricId: Long): List[GoalResponse] = {
    rest.getJSON(goalsBaseUrl(projectKey, metricId)).convertTo[GoalsResponse].goals
  }

  def getAllWithError(projectKey: String, metricId: Long, statusCode: Int): ErrorCollectionResponse = {
    rest.getJSONWithError(goalsBaseUrl.apply(projectKey, metricId), statusCode).convertTo[ErrorCollectionResponse]
  }

  def updateAll(projectKey: String, metricId: Long, request: GoalsRequest): List[GoalResponse] = {
    rest.putJSON(goalsBaseUrl(projectKey, metricId), request).convertTo[GoalsResponse].goals
  }

  def updateAllWithErrors(projectKey: String, metricId: Long, request: GoalsRequest, statusCode: Int): ErrorCollectionResponse = {
    rest.putJSONWithError(goalsBaseUrl(projectKey, metricId), request, statusCode).convertTo[ErrorCollectionResponse]
  }
}
