/*
 * Browser tests for the KUDOS service desk project's agent queues: editing an issue from a queue,
 * creating, renaming, reordering and re-sorting queues, leaving an unsaved queue edit, and pinning
 * the side navigator. Each test logs in as the admin user, works through queue page objects, and
 * checks results with retrying matchers or pollers because the page updates asynchronously.
 * Order-sensitive steps take a trace checkpoint before acting so that later waits only accept a
 * table refresh triggered after it.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.projects.pageobjects.webdriver.page.pinnablenavigator.PinnableNavigator
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.agent.queues.DirtyQueueEditDialog
import com.atlassian.servicedesk.agent.reports.ReportsPage
import it.com.tormevex.servicedesk._
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestCreateQueue extends ServiceDeskFunSuite with FailedTestScreenShot with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {

  test("Opening and Editing Issue") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    queues.getQueuesList.selectItem("My Tickets")
    queues.getSelectedQueue.openIssue("KUDOS-1").setSummary("Updated Summary")
    // Switching to another queue and back makes the table reload, so the summary read next comes
    // from the saved edit.
    queues.getQueuesList.selectItem("Unassigned").selectItem("My Tickets")
    val queue = queues.getSelectedQueue
    queue.getSummaryForKey("KUDOS-1") should be("Updated Summary")
  }

  test("Create Queue") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    queues.createQueue.setName("New Queue").submit()
    queues.getQueuesList.getSelectedItem shouldEventually be("New Queue")

    // The New Queue should eventually be at the end of the list
    queues.getQueuesList.getItems(queues.getQueuesList.getItems.length - 1) shouldEventually be ("New Queue")
  }

  test("Edit Queue name") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    val selectedQueue = queues.getSelectedQueue
    selectedQueue.edit().setName("Updated Name").submit
    selectedQueue.getName shouldEventually be("Updated Name")
    // The queue selected at login heads the list, so the renamed one keeps that first slot while
    // the rest stay in order.
    queues.getQueuesList.getItems shouldEventually be(List("Updated Name", "My Tickets", "Due Soon", "Recently Resolved"))
  }

  test("Edit Queue orderby") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    queues.getQueuesList.selectItem("My Tickets")
    val selectedQueue = queues.getSelectedQueue
    val edit = selectedQueue.edit()

    // Wait for jql section to be ready
    Poller.waitUntilTrue(edit.jqlComponent.container().timed().hasClass("ready"))

    // Order by summary, ascending first
    var checkpoint = traceContext.checkpoint()
    var orderBy = edit.jqlComponent.basic().orderBy()
    orderBy.openDropDown().typeSearchText("Summary").selectOption("Summary")
    selectedQueue.waitForTableUpdate(checkpoint)
    // With an ascending summary sort, KUDOS-1 comes before KUDOS-2; the flip below reverses this.
    selectedQueue.getIssueKeys() should be(List("KUDOS-1", "KUDOS-2"))

    // Clicking the order by text flips the direction
    checkpoint = traceContext.checkpoint()
    orderBy.clickOrderByText()
    selectedQueue.waitForTableUpdate(checkpoint)
    selectedQueue.getIssueKeys() should be(List("KUDOS-2", "KUDOS-1"))

    edit.submit()
    // Reopening the editor after submit shows the saved sort rather than the unsaved form state,
    // so DESC confirms the single flip was stored.
    orderBy = selectedQueue.edit().jqlComponent.basic().orderBy()
    Poller.waitUntilEquals("Order by Summary", orderBy.getOrderByText())
    Poller.waitUntilEquals("DESC", orderBy.getOrderByDirection())
  }

  test("Reorder Queue") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    val list = queues.getQueuesList
    list.moveToEnd("Unassigned")
    list.getItems() shouldEventually be(List("My Tickets", "Due Soon", "Recently Resolved", "Unassigned"))
  }

  test("Navigation when Dirty") {
    val queues = loginToQueuesAs(AdminUser)("KUDOS")
    val selectedQueue = queues.getSelectedQueue
    // An empty name makes the form both dirty and invalid, so leaving the page raises the save
    // prompt.
    val editForm = selectedQueue.edit().setName("")

    var dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
    dirtyEditsDialog.getTitle() should be("Save changes")

    val checkpoint = traceContext.checkpoint()
    // Saving with the empty name fails validation, so the form stays open with exactly one error.
    dirtyEditsDialog.save()

    editForm.waitForErrors(checkpoint).getErrorSize() should be(1)
    editForm.setName("Updated")

    dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
    // With a valid name, saving completes the navigation, and the result is bound as the Reports
    // page for KUDOS.
    dirtyEditsDialog.save(classOf[ReportsPage], "KUDOS")
  }

  test("Pinning and unpinning persist", RenaissanceTag) {
    loginToQueuesAs(AdminUser)("KUDOS")
    var navigator = product.getPageBinder.bind(classOf[PinnableNavigator])
    navigator.unpin()
    navigator.isPinned shouldBe(false)

    // Page objects are tied to one page load, so the navigator is bound again after each refresh
    // to read the stored pin state.
    product.getTester.getDriver.navigate().refresh()
    navigator = product.getPageBinder.bind(classOf[PinnableNavigator])
    navigator.isPinned() shouldBe(false)

    navigator.pin()
    navigator.isPinned() shouldBe(true)

    product.getTester.getDriver.navigate().refresh()
    navigator = product.getPageBinder.bind(classOf[PinnableNavigator])
    navigator.isPinned() shouldBe(true)
  }
}
