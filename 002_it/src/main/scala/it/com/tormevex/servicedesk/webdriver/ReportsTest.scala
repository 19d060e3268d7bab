/*
 * Browser-driven integration tests for the service desk reports page. Before each test a minimal
 * setup is created, then each test logs in as an admin to the reports page of the project keyed by
 * DefaultTestData.ONE_KEY. One test creates a report and selects it alongside a built-in report,
 * and the other checks four built-in report names.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.reports.OldReportsPage
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskWebDriverSupport, TestSetupSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ReportsTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport {

  before {
    createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
  }

  /**
   * The tests compare getName against these strings, so each must match the report name shown on
   * the page exactly.
   */
  val createdvsResolved = "Created vs Resolved"
  val timeToResolution = "Time to resolution"
  val slaMetVsMissed = "SLA met vs breached"
  val resolutionByComponent = "Resolution by component"

  test("Creating reports") {
    val reports: OldReportsPage = loginToReportsAs(AdminUser)(DefaultTestData.ONE_KEY)
    val newReportName = "Ultra New Report"
    val newReport = reports.createReport(newReportName)
    newReport.getName.shouldBe(newReportName)

    // Switching to a default report and back checks that the new report stays listed alongside the
    // defaults, not just shown once after creation.
    reports.selectReport(createdvsResolved).getName.shouldBe(createdvsResolved)
    reports.selectReport(newReportName).getName.shouldBe(newReportName)
  }

  test("Viewing Reports") {
    val reports: OldReportsPage = loginToReportsAs(AdminUser)(DefaultTestData.ONE_KEY)
    verifyDefaultReports(reports)
  }

  /**
   * Each selection is checked before the next one, so a failure reports the first default report
   * that is missing.
   */
  private def verifyDefaultReports(reports: OldReportsPage): Unit = {
    reports.selectReport(createdvsResolved).getName.shouldBe(createdvsResolved)
    reports.selectReport(timeToResolution).getName.shouldBe(timeToResolution)
    reports.selectReport(slaMetVsMissed).getName.shouldBe(slaMetVsMissed)
    reports.selectReport(resolutionByComponent).getName.shouldBe(resolutionByComponent)
  }
}
