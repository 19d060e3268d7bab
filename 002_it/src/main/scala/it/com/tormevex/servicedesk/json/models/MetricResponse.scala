/*
 * Describes one metric by ids, name and project key, with a nested MetricConfigResponse; all
 * fields are vars, so instances can change after construction.
 */
package it.com.tormevex.servicedesk.json.models

case class MetricResponse(
                           var id: Int,
                           var name: String,
                           var customFieldId: Long,
                           var projectKey: String,
                           var config: MetricConfigResponse
                           )
