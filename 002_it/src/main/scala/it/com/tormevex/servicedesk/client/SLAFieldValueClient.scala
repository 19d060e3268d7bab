/*
 * Reads one issue's SLA field data from two endpoints under one base path, as lists of metric
 * values or SLA values.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._

trait SLAFieldValueClient extends RestSupport with TestConstants {

  val fieldUrl = "rest/servicedesk/1/sla/field/all/data/"
  /**
   * The key is appended as is, so "SD-1" gives ".../data/metric/?issueKey=SD-1".
   */
  val fieldMetricUrl = (key: String) => fieldUrl + "metric/?issueKey=" + key
  val fieldSlaUrl = (key: String) => fieldUrl + "sla/?issueKey=" + key

  def getFieldMetric(issueKey: String): List[MetricValueResponse] =
    rest.getJSON(fieldMetricUrl(issueKey)).convertTo[SLAFieldMetricResponse].metricValues

  def getFieldSla(issueKey: String): List[SLAValueResponse] =
    rest.getJSON(fieldSlaUrl(issueKey)).convertTo[FieldSlaResponse].fields
}
