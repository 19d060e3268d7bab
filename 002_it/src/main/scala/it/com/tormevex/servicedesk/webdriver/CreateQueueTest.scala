/*
 * Browser tests for a service desk project's queues page. They cover editing an issue from a
 * queue, creating and renaming queues, changing a queue's sort order through its JQL and order-by
 * panel, and the prompt shown when leaving a queue with unsaved edits. Before each test, fresh
 * data is created and stored in testSetUp; only the ordering test reads ids from it. Steps that
 * reload the queue table follow one pattern: take a trace checkpoint, act, then wait for a table
 * update after that checkpoint.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.plugin.issuenav.pageobjects.splitview.OrderByPanel
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.pageobjects.elements.timeout.TimeoutType
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import com.atlassian.servicedesk.agent.queues._
import com.atlassian.servicedesk.agent.reports.OldReportsPage
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import it.com.tormevex.servicedesk.data.constants.QueuesConstants
import it.com.tormevex.servicedesk.util.{DefaultTestData, IntegrationTestSetupGenerator}
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import it.com.tormevex.servicedesk.fixtures.TestSetupSupport
import org.apache.commons.lang.StringUtils
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CreateQueueTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with TestSetupSupport with ServiceDeskWebClient with QueuesConstants
{
    /**
     * Project key every test logs into; the ordering test's expected keys all begin with ONE.
     */
    val servicedeskProjectKey: String = DefaultTestData.ONE_KEY
    val queueNameNewIssue = Q9Name
    val queueNameAllOpen = Q8Name

    /**
     * The setup is expected to create issue 1 in this project, so the key is the project key plus
     * "-1".
     */
    val preCreatedIssueKey = servicedeskProjectKey + "-1"

    /**
     * Left unset until the before block assigns it.
     */
    var testSetUp: IntegrationTestSetupResponse = _

    before {
        testSetUp = createData(IntegrationTestSetupGenerator.getSimplestSetupForIntegrationTest)
    }

    /**
     * Adds three requests with summaries "summary 1" to "summary 3", all assigned to PATRICIA.
     * With the pre-created issue this gives the four keys the ordering test expects.
     */
    private def createThreeRequestsAssignedToPatricia(portalId: Int, requestTypeId: Int): Unit = {
        createRequest(DefaultTestData.ADMIN, portalId, requestTypeId, Map("reporter" -> DefaultTestData.ADMIN, "summary" -> "summary 1", "description" -> "description", "assignee" -> DefaultTestData.PATRICIA))
        createRequest(DefaultTestData.ADMIN, portalId, requestTypeId, Map("reporter" -> DefaultTestData.ADMIN, "summary" -> "summary 2", "description" -> "description", "assignee" -> DefaultTestData.PATRICIA))
        createRequest(DefaultTestData.ADMIN, portalId, requestTypeId, Map("reporter" -> DefaultTestData.ADMIN, "summary" -> "summary 3", "description" -> "description", "assignee" -> DefaultTestData.PATRICIA))
    }

    test("Opening and Editing Issue") {
        val queues : QueuesPage = loginToQueuesAs(AdminUser)(servicedeskProjectKey)
        // Switches to the all-open queue only if login landed on a different queue.
        if(queues.getSelectedQueue().getName() != queueNameAllOpen)
            queues.getQueuesList().selectItem(queueNameAllOpen, Some(traceContext.checkpoint()))

        queues.closeJiraInsiderPopup()
        queues.getSelectedQueue().openIssue(preCreatedIssueKey).setSummary("Updated Summary")
        //select all open again
        queues.getQueuesList().selectItem(queueNameAllOpen, Some(traceContext.checkpoint()))

        // shouldEventually polls until the summary matches, allowing up to the slow page load
        // timeout.
        queues.getSelectedQueue().getSummaryForKey(preCreatedIssueKey) shouldEventually (be("Updated Summary"), TimeoutType.SLOW_PAGE_LOAD)
    }

    test("Create Queue") {
        val queues : QueuesPage = loginToQueuesAs(AdminUser)(servicedeskProjectKey)

        val NEW_QUEUE_NAME = "Cute Queue"
        queues.createQueue().setName(NEW_QUEUE_NAME).submit();
        // A newly created queue should become the selected queue and be the last item in the list.
        queues.getQueuesList().getSelectedItem() shouldEventually be(NEW_QUEUE_NAME)
        queues.getQueuesList().getItems()(queues.getQueuesList().getItems().length-1) shouldEventually be(NEW_QUEUE_NAME)
    }

    test("Edit Queue name") {
        val queues : QueuesPage = loginToQueuesAs(AdminUser)(servicedeskProjectKey)

        val selectedQueue = queues.getSelectedQueue()
        // The same SelectedQueue object is read afterwards, so its name is expected to reflect the
        // rename without being looked up again.
        selectedQueue.edit().setName("Updated Name").submit()
        selectedQueue.getName() shouldEventually be("Updated Name")
    }

    test("Edit Queue orderby") {

        // Ids come from the first project in the setup and that project's first request type.
        val PORTAL_ID = testSetUp.getProjectSetupResponses.get(0).getPortalId.toInt
        val REQTYPE_ID = testSetUp.getProjectSetupResponses.get(0).getRequestTypeResponses.get(0).getId.toInt

        createThreeRequestsAssignedToPatricia(PORTAL_ID, REQTYPE_ID)

        // Reassigned before each table-changing step, so every waitForTableUpdate waits only for
        // changes made after that step.
        var checkpoint = traceContext.checkpoint()

        // Logs in as PATRICIA, who is given as both elements of the pair.
        val queues : QueuesPage = loginToQueuesAs((DefaultTestData.PATRICIA,DefaultTestData.PATRICIA))(servicedeskProjectKey)

        if(queues.getSelectedQueue().getName() != queueNameAllOpen)
            queues.getQueuesList().selectItem(queueNameAllOpen, Some(traceContext.checkpoint()))

        val selectedQueue = queues.getSelectedQueue()
        // Opens the edit form and waits for the JQL component's container to gain the "ready"
        // class before any query is read or changed.
        def getEditQueueForm(selectedQueue: SelectedQueue): EditQueueForm = {
            val edit = selectedQueue.edit()
            Poller.waitUntilTrue(edit.jqlComponent().container().withTimeout(TimeoutType.SLOW_PAGE_LOAD).timed().hasClass("ready"))
            edit
        }
        val edit = getEditQueueForm(queues.getSelectedQueue())
        checkpoint = traceContext.checkpoint()

        val jqlQuery = edit.jqlComponent().advanced().getQuery()
        // The query must contain "ORDER BY " exactly once. Example: for `project = ONE ORDER BY
        // "Created" DESC`, the first part is "project = ONE ", the last part starts with a quote,
        // and the text after `" ` is "DESC". The query then becomes `project = ONE  ORDER BY
        // "Summary" DESC`. An unquoted `created ASC` keeps "ASC", and a bare field keeps nothing.
        val splitOnOrderby: Array[String] = StringUtils.splitByWholeSeparator(jqlQuery, "ORDER BY ")
        splitOnOrderby.length should be (2)
        val stringBeforeOrderby: String = splitOnOrderby(0)
        val lastPart: String = splitOnOrderby(1)
        val stringAfterOrderby: String = if (lastPart.startsWith("\"")) StringUtils.substringAfter(lastPart, "\" ") else StringUtils.substringAfter(lastPart, " ")

        val newQuery = stringBeforeOrderby + " ORDER BY \"Summary\" " + stringAfterOrderby
        edit.jqlComponent().advanced().setQuery(newQuery)

        val expectedIssues =  List("ONE-1","ONE-2","ONE-3","ONE-4")

        // Uses the checkpoint taken after the form opened, so the update caused by setQuery
        // counts.
        selectedQueue.waitForTableUpdate(checkpoint)
        //need to check that issues are ordered in a different order.
        selectedQueue.getIssueKeys() should be(expectedIssues)
        checkpoint = traceContext.checkpoint()
        edit.submit()
        selectedQueue.waitForTableUpdate(checkpoint);

        val selectedQueue2 = queues.getSelectedQueue()
        val edit2 = getEditQueueForm(selectedQueue2)
        checkpoint = traceContext.checkpoint()
        // Clicking the order-by text is expected to reverse the sort direction, as the next
        // assertion checks.
        edit2.jqlComponent().basic().orderBy().clickOrderByText()
        selectedQueue2.waitForTableUpdate(checkpoint)
        //need to check that issues are ordered in a reverse order.
        selectedQueue2.getIssueKeys() should be(expectedIssues.reverse)
        checkpoint = traceContext.checkpoint()
        edit2.submit();
        selectedQueue2.waitForTableUpdate(checkpoint)

        val selectedQueue3 = queues.getSelectedQueue()
        val edit3 = getEditQueueForm(selectedQueue3)
        // Reopening the saved queue should show the order that was just saved: Summary,
        // descending.
        val orderBy : OrderByPanel = edit3.jqlComponent().basic().orderBy()
        Poller.waitUntilEquals("Order by Summary", orderBy.getOrderByText())
        Poller.waitUntilEquals("DESC", orderBy.getOrderByDirection())
    }

    test("Navigation when Dirty") {
        val queues : QueuesPage = loginToQueuesAs(AdminUser)(servicedeskProjectKey)

        val selectedQueue = queues.getSelectedQueue()
        // An empty name leaves the form both changed and invalid.
        val editForm = selectedQueue.edit().setName("")
        // Leaving for the Reports tab with unsaved edits should bring up the save-changes dialog.
        var dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
        dirtyEditsDialog.getTitle() should be ("Save changes")
        var checkpoint = traceContext.checkpoint();
        dirtyEditsDialog.save()
        // Saving the empty name should yield exactly one validation error instead of leaving the
        // page.
        editForm.waitForErrors(checkpoint).getErrorSize() should be (1)
        editForm.setName("Updated")

        dirtyEditsDialog = clickReportsTab(classOf[DirtyQueueEditDialog])
        // Once the name is valid, saving from the dialog should lead to the reports page.
        dirtyEditsDialog.save(classOf[OldReportsPage], servicedeskProjectKey)
    }

}
