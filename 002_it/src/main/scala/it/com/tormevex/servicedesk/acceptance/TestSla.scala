/*
 * Drives the SLA configuration pages in a browser as the project user: it creates an SLA with
 * start, pause and stop conditions, then adds goals to it. testSlas checks that a goal keeps the
 * default calendar unless a newly created calendar is picked. testGoalInput checks which goal
 * strings are rejected and how accepted ones are shown after saving. Both tests first assert that
 * the project has no SLAs, so the restored data must start without any.
 */
package it.com.tormevex.servicedesk.acceptance

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit.Test

class TestSla extends ServiceDeskWebDriverSupport with EnabledKudosProjectTestData with TestConstants {
  @Test
  def testSlas(): Unit = {
    val slaPage = loginPatriciaToSla(KudosProjectKey)
    slaPage.hasSlas should be(false)
    // edit is reassigned because each save returns an SLA view, and the next change needs a fresh
    // edit form opened from that view.
    var edit = slaPage.createSla()
    edit.name("Test SLA")
    edit.toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
    edit.togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
    edit.toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
    var selectedSla = edit.save()
    selectedSla.getName should be("Test SLA")

    edit = selectedSla.edit()
    // should default to the 24/7 calendar
    edit.addGoal().jql("priority = Blocker").goal("2").save()
    selectedSla = edit.save()

    val calendarDialog = slaPage.editCalendars()
    // The calendar list starts empty, so index 0, read after the save below, is the calendar just
    // created.
    calendarDialog.getAvailableCalendarIds.size should be(0)
    val calendarEdit = calendarDialog.addCalendar()
    calendarEdit.name("Test Calendar")
    val calendarView = calendarEdit.save()
    calendarView.getName should be("Test Calendar")
    val createdCalendarId = calendarDialog.getAvailableCalendarIds.apply(0)
    calendarDialog.closeDialog()

    edit = slaPage.getSelectedSla.edit()
    edit.addGoal().jql("priority = Critical").goal("1").calendar(createdCalendarId).save()
    selectedSla = edit.save()
    val goals = selectedSla.getGoals
    // The goal added last is listed first: Critical is at index 0 although Blocker was added
    // earlier.
    goals.apply(0).jql should be("priority = Critical")
    goals.apply(0).calendar should be("Test Calendar")
    // The bare number "1" is displayed as "1h", so a goal without a unit is read as hours.
    goals.apply(0).goal should be("1h")
    goals.apply(1).calendar should be("24/7 Calendar (Default)")
    goals.apply(2).calendar should be("24/7 Calendar (Default)")
  }

  @Test
  def testGoalInput(): Unit = {
    // Declared with def, so every use of slaPage calls loginPatriciaToSla again and returns a
    // fresh page.
    def slaPage = loginPatriciaToSla(KudosProjectKey)
    val errorMessage = "Goals can be empty or defined using the format: 4h 30m"
    slaPage.hasSlas should be(false)
    var edit = slaPage.createSla()
    edit.name("Test SLA")
    edit.toggleStartCondition("com.atlassian.servicedesk:issue-created-sla-condition-factory:issue-created-hit-condition")
    edit.togglePauseCondition("com.atlassian.servicedesk:status-sla-condition-factory:3")
    edit.toggleStopCondition("com.atlassian.servicedesk:resolution-sla-condition-factory:resolution-set-hit-condition")
    var selectedSla = edit.save()

    edit = selectedSla.edit()
    val row1 = edit.addGoal().jql("priority = Blocker").goal("asdf")
    row1.save()
    // A non-numeric goal and a negative goal get the same format message. The message is read from
    // the SLA view, not from the row.
    selectedSla.getErrors.apply(0).error should be(errorMessage)
    row1.goal("-5h")
    row1.save()
    selectedSla.getErrors.apply(0).error should be(errorMessage)
    row1.jql("priority = Blocker").goal("5h 30m")
    row1.save()

    val row2 = edit.addGoal().jql("priority = Blocker").goal("4.5")
    row2.save()
    val row3 = edit.addGoal().jql("priority = Blocker").goal("30m")
    row3.save()
    val row4 = edit.addGoal().jql("priority = Blocker").goal("10001h")
    row4.save()
    selectedSla = edit.save()
    val goals = selectedSla.getGoals
    // Goals come back newest first. "10001h" is shown as "10000h", and "4.5" becomes "4h 30m", so
    // decimal hours are converted to hours and minutes.
    goals.apply(0).goal should be("10000h")
    goals.apply(1).goal should be("30m")
    goals.apply(2).goal should be("4h 30m")
    goals.apply(3).goal should be("5h 30m")
  }
}
