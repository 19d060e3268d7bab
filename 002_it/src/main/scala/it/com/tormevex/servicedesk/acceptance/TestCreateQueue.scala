/*
 * Acceptance tests that drive the queues view of the "KUDOS" project through browser page objects.
 * Each test logs in to the queues view and works on the queue list or on the selected queue's edit
 * form, then checks the list, the issue table or a dialog. Checks written with shouldEventually or
 * Poller retry until the page catches up. Plain should checks come only after an explicit wait on
 * the table or the errors.
 */
package it.com.tormevex.servicedesk.acceptance

import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.queues.{DirtyQueueEditDialog, EditQueueForm}
import com.atlassian.servicedesk.reports.ReportsPage
import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.matchers.ScalaTestMatchers
import org.junit.Test

class TestCreateQueue extends ServiceDeskWebDriverSupport with ScalaTestMatchers with EnabledKudosProjectTestData {

  @Test
  def testOpeningAndEditingIssue(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")
    queues.getQueuesList.selectItem("My Tickets")
    queues.getSelectedQueue.openIssue("KUDOS-1").setSummary("Updated Summary").returnToQueue()
    queues.getSelectedQueue.getSummaryForKey("KUDOS-1") should be("Updated Summary")
  }

  @Test
  def testCreateQueue(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")

    queues.createQueue.setName("New Queue").submit()

    queues.getQueuesList.getSelectedItem.shouldEventually(be("New Queue"))
    // The new queue must be both selected and last in the list; the index length - 1 picks the
    // final entry.
    queues.getQueuesList.getItems.apply(queues.getQueuesList.getItems.length - 1).shouldEventually(be("New Queue"))
  }

  @Test
  def testEditQueueName(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")

    val selectedQueue = queues.getSelectedQueue
    selectedQueue.edit.setName("Updated Name").submit()

    selectedQueue.getName.shouldEventually(be("Updated Name"))
    // Renaming keeps the queue's place: it stays first, ahead of the other three in their existing
    // order.
    queues.getQueuesList.getItems.shouldEventually(be(List.apply(
      "Updated Name",
      "My Tickets",
      "Due Soon",
      "Recently Resolved"
    )))
  }

  @Test
  def testEditQueueOrderBy(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")

    queues.getQueuesList.selectItem("My Tickets")
    val selectedQueue = queues.getSelectedQueue
    val edit = selectedQueue.edit
    // The checkpoint is handed to waitForTableUpdate, so the wait is tied to table updates after
    // this point and the keys are not read from the stale table.
    var cp = traceContext.checkpoint()
    var orderBy = edit.jqlComponent().basic().orderBy()
    orderBy.openDropDown().typeSearchText("Summary").selectOption("Summary")
    selectedQueue.waitForTableUpdate(cp)

    selectedQueue.getIssueKeys should be(List("KUDOS-1", "KUDOS-2"))

    // A fresh checkpoint is needed for the second change, because the first one already covers the
    // earlier refresh.
    cp = traceContext.checkpoint()
    // Clicking the order-by text flips the direction: the keys go from KUDOS-1, KUDOS-2 to
    // KUDOS-2, KUDOS-1, and after submit the saved direction reads DESC.
    orderBy.clickOrderByText()
    selectedQueue.waitForTableUpdate(cp)

    selectedQueue.getIssueKeys should be(List("KUDOS-2", "KUDOS-1"))

    edit.submit()

    // Reopening the edit form after submit makes the checks read the saved ordering, not the form
    // that was just edited.
    orderBy = selectedQueue.edit.jqlComponent().basic().orderBy()
    Poller.waitUntilEquals("Order by Summary", orderBy.getOrderByText())
    Poller.waitUntilEquals("DESC", orderBy.getOrderByDirection())
  }

  @Test
  def testReorderQueue(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")

    val list = queues.getQueuesList
    // moveToEnd returns the list, so the calls chain; moving "Unassigned" and then "My Tickets"
    // leaves them last in that order, behind the two untouched queues.
    list.moveToEnd("Unassigned").moveToEnd("My Tickets")

    list.getItems().shouldEventually(be(List.apply(
      "Due Soon",
      "Recently Resolved",
      "Unassigned",
      "My Tickets"
    )))
  }

  @Test
  def testNavigationWhenDirty(): Unit = {
    val queues = loginPatriciaToQueues("KUDOS")

    val selectedQueue = queues.getSelectedQueue
    // A blank name leaves the form dirty and invalid, so leaving through the Reports tab must
    // raise the dirty-edits dialog.
    val editForm: EditQueueForm = selectedQueue.edit.setName("")
    var dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
    dirtyEditsDialog.getTitle() should be("Save changes")
    val checkpoint = traceContext().checkpoint()

    dirtyEditsDialog.save()
    // Saving from the dialog with the blank name is rejected: the form stays and shows exactly one
    // error after the checkpoint.
    editForm.waitForErrors(checkpoint).getErrorSize() should be(1)
    editForm.setName("Updated")

    dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
    // With a valid name, the same save completes the navigation and lands on the ReportsPage for
    // KUDOS.
    dirtyEditsDialog.save(classOf[ReportsPage], "KUDOS")
  }

}
