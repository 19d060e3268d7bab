/*
 * Browser-driven integration tests for the service desk SLA admin page. Each test logs in, opens
 * the SLA page for project one and creates an SLA metric through the edit form. The second test
 * then adds a calendar through the calendars dialog and checks where the calendar button is shown.
 * The helpers all act on the one SlaPage passed in, so their effects depend on the order the tests
 * call them.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.admin.sla.{SlaEdit, SlaPage}
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class SlaTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with BasicTestSetup {

  private def createNewSLA(slaPage: SlaPage): Unit = {
    slaPage.enterNewMetricMode()

    // Binding works only after new metric mode has opened the form, which is why entering that
    // mode comes first.
    val slaEditPage = product.getPageBinder.bind(classOf[SlaEdit])
    slaEditPage.name("My new label")
      .toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
      .togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
      .toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
      .save()
  }

  private def hideCalendarButtonInNewOrEditMetricMode(slaPage: SlaPage): Unit = {
    slaPage.isCalendarButtonPresent should be(true)
    slaPage.enterEditMetricMode()
    slaPage.isCalendarButtonPresent should be(false)
    slaPage.enterNewMetricMode()
    slaPage.isCalendarButtonPresent should be(false)
  }

  private def reloadCalendarModelWhenClosingCalendarDialog(slaPage: SlaPage): Unit = {
    val calendarDialog = slaPage.openCalendarsDialog()
    // doWait runs before the dialog is closed, so closing follows the save call.
    calendarDialog.addCalendar().name("test").save.doWait()
    calendarDialog.closeDialog()
  }

  test("Can create new sla label as patricia") {
    val slaPage = loginToSlaAs((ADMIN_FOR_PROJECT_ONE, ADMIN_FOR_PROJECT_ONE))(projectOneKey)

    createNewSLA(slaPage)
  }

  test("Test Calendar button and Calendar model") {
    val slaPage = loginToSlaAs((ADMIN, ADMIN))(projectOneKey)

    createNewSLA(slaPage)
    reloadCalendarModelWhenClosingCalendarDialog(slaPage)
    // Runs last because it expects the button to be visible at first, then switches the page into
    // edit and new modes.
    hideCalendarButtonInNewOrEditMetricMode(slaPage)
  }
}
