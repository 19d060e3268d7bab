/*
 * Checks report switching in the KUDOS project. After patricia opens reports, clicking list item
 * "4" must show a report whose name differs from the first one selected.
 */
package it.com.tormevex.servicedesk.acceptance

import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit.Test

class TestReports
  extends ServiceDeskWebDriverSupport
    with EnabledKudosProjectTestData {

  @Test
  def testViewingReports(): Unit = {
    val reports = loginPatriciaToReports("KUDOS")

    val selectedReport = reports.getSelectedReport
    val initialReportName = selectedReport.getName()

    val newReport = reports.clickItemInList("4")
    initialReportName should not be (newReport.getName())
  }
}
