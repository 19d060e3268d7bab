// Product test framework (own code): framework name of the report model the project holds as a spray-json case class.
package com.atlassian.servicedesk.webtest.json.models

package object seriesandreport {
  type Report = it.com.tormevex.servicedesk.json.models.Report
  val Report = it.com.tormevex.servicedesk.json.models.Report
}
