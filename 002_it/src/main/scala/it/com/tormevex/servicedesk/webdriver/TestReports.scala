/*
 * Browser-driven tests of a service desk project's reports area. Each test logs in as an admin to
 * the KUDOS project, drives page objects to create, select, delete or reorder reports, or to
 * define an SLA, then checks the report names or sidebar labels shown. The expected groupings
 * depend on whether application roles are enabled in the backdoor: with them on, an extra first
 * group holding "Workload" is expected. A shared trace context lets a test wait for the reports
 * page to reload after saving.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.agent.reports.SelectedReport
import com.atlassian.servicedesk.admin.sla.SlaPage
import com.atlassian.jira.projects.pageobjects.webdriver.page.pinnablenavigator.{ManageDialog, PinnableNavigator}
import it.com.tormevex.servicedesk.{RenaissanceTag, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

import scala.collection.JavaConverters._

class TestReports extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {
   /**
    * Bound once per suite instance; each checkpoint and waitFor pair uses it to block until the
    * page signals "sd.reports.loaded".
    */
   val tracer = product.getPageBinder.bind(classOf[com.atlassian.jira.pageobjects.util.TraceContext])

   test("Creating reports") {
     val reports = loginToReportsAs(AdminUser)("KUDOS")

     val newReportName = "Ultra New Report"
     val newReport: SelectedReport = reports.createReport(newReportName)
     newReport.getName.shouldBe(newReportName)

     reports.selectReport("Tickets resolved")
       .getName.shouldBe("Tickets resolved")

     reports.selectReport("Ultra New Report")
       .getName.shouldBe("Ultra New Report")
   }

  test("Viewing Reports"){
    val reports = loginToReportsAs(AdminUser)("KUDOS")

    // The initially selected report is asserted only when application roles are disabled.
    if (!backdoor.applicationRoles2().isEnabled) {
      reports.selectedReport.getName.shouldBe("Tickets created")
    }
    
    reports.selectReport("Tickets resolved")
      .getName.shouldBe("Tickets resolved")
  }

  test("Deleting an reordering reports", RenaissanceTag) {
    loginToReportsAs(AdminUser)("KUDOS")

    val pinnableNavigator: PinnableNavigator = product.getPageBinder.bind(classOf[PinnableNavigator])
    val manage: ManageDialog = pinnableNavigator.manage()
    // The checkpoint is taken before saving so that waitFor matches the reload caused by this
    // save; reading labels without waiting could return the old order.
    val checkpoint = tracer.checkpoint()
    // Deleting "Tickets created" and moving "Tickets resolved" to the end yields the four-label
    // list asserted below.
    manage.delete("Tickets created").moveToEnd("Tickets resolved").save()
    tracer.waitFor(checkpoint, "sd.reports.loaded")

    // With roles on, group 1 is expected to hold only "Workload", which moves the report list to
    // group 2.
    if (backdoor.applicationRoles2().isEnabled) {
      pinnableNavigator.getItemLabelsForGroup(1).asScala.toList
        .shouldBe(List("Workload"))

      pinnableNavigator.getItemLabelsForGroup(2).asScala.toList
        .shouldBe(List("Time to resolution", "Created vs resolved", "Time to first agent comment", "Tickets resolved"))
    } else {
      pinnableNavigator.getItemLabelsForGroup(1).asScala.toList
        .shouldBe(List("Time to resolution", "Created vs resolved", "Time to first agent comment", "Tickets resolved"))
    }
  }

  test("SLA report show up when there is at least 1 metric with at least 1 goal defined", RenaissanceTag) {

    val slaPage: SlaPage = loginToSlaAs(AdminUser)("KUDOS")
    val testSla = slaPage.createSla()
      .name("Test SLA")
      .toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
      .togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
      .toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
      .save()
      .edit()
    // The SLA receives a single goal before it is saved; "SLA goals" is then expected in group 1.
    testSla.addGoal().jql("priority = Blocker").goal("4h").save()
    testSla.save()

    loginToReportsAs(AdminUser)("KUDOS")

    val pinnableNavigator: PinnableNavigator = product.getPageBinder.bind(classOf[PinnableNavigator])
    if (backdoor.applicationRoles2().isEnabled) {
      pinnableNavigator.getItemLabelsForGroup(1).asScala.toList
        .shouldBe(List("Workload", "SLA goals"))
    } else {
      pinnableNavigator.getItemLabelsForGroup(1).asScala.toList
        .shouldBe(List("SLA goals"))
    }

    // Here group 2 is expected to hold all five reports, with "Tickets created" and "Tickets
    // resolved" at the front.
    pinnableNavigator.getItemLabelsForGroup(2).asScala.toList
      .shouldBe(List("Tickets created", "Tickets resolved", "Time to resolution", "Created vs resolved", "Time to first agent comment"))
  }
}
