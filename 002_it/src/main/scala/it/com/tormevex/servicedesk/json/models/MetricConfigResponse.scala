/*
 * Pairs an optional metric definition with optional goals, reusing the request model types.
 */
package it.com.tormevex.servicedesk.json.models

case class MetricConfigResponse(var definition: Option[TimeMetricDefinitionRequest],
                                var goals: Option[List[GoalRequest]])
