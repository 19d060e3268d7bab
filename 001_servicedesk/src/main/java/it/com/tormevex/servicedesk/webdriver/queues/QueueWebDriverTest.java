/*
 * Drives the agent queues page in a browser to cover opening and editing an issue from a queue,
 * creating and renaming queues, changing a queue's ordering, and the save-changes dialog shown
 * when leaving unsaved queue edits. Before each test, setup creates four queues over REST as the
 * admin. One of them filters to the agent's unresolved requests, which the ordering test depends
 * on. Browser actions that reload the issue table are bracketed by a trace checkpoint taken first,
 * and a wait on that checkpoint afterwards, so assertions read the refreshed table. Other waits
 * poll a supplier for up to TIMEOUT.
 */
package it.com.tormevex.servicedesk.webdriver.queues;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.plugin.issuenav.pageobjects.splitview.OrderByPanel;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.servicedesk.agent.AgentNavigation;
import com.atlassian.servicedesk.agent.queues.DirtyQueueEditDialog;
import com.atlassian.servicedesk.agent.queues.EditQueueForm;
import com.atlassian.servicedesk.agent.queues.QueuesPage;
import com.atlassian.servicedesk.agent.queues.SelectedQueue;
import com.atlassian.servicedesk.agent.reports.OldReportsPage;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.QueueClient;
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse;
import com.google.common.collect.Lists;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class QueueWebDriverTest extends BaseServiceDeskWebDriverTest
{
    private static long TIMEOUT = 6000L;

    @Fixture
    private UserFixture ADMIN_USER = UserFixture.createUser().build();

    @Fixture
    private UserFixture AGENT_USER = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture TEST_PROJECT = SDProjectFixture.createProject(ADMIN_USER)
            .withUser(ADMIN_USER, UserRole.ADMIN, UserRole.AGENT)
            .withUser(AGENT_USER, UserRole.AGENT)
            .build();

    /**
     * Not assigned to the agent, so this request stays out of the order-by queue. It is the issue
     * edited in open_and_edit_issue.
     */
    @Fixture
    private CustomerRequestFixture TEST_REQUEST_1 = CustomerRequestFixture.createRequest(ADMIN_USER, TEST_PROJECT)
            .withSummary("QueueWebDriverTest Issue 1")
            .withDescription("QueueWebDriverTest Issue 1")
            .build();

    @Fixture
    private CustomerRequestFixture TEST_REQUEST_2 = CustomerRequestFixture.createRequest(ADMIN_USER, TEST_PROJECT)
            .withSummary("QueueWebDriverTest Issue 2")
            .withDescription("QueueWebDriverTest Issue 2")
            .withAssignee(AGENT_USER)
            .build();


    @Fixture
    private CustomerRequestFixture TEST_REQUEST_3 = CustomerRequestFixture.createRequest(ADMIN_USER, TEST_PROJECT)
            .withSummary("QueueWebDriverTest Issue 3")
            .withDescription("QueueWebDriverTest Issue for Ordering 3")
            .withAssignee(AGENT_USER)
            .build();

    private final QueueClient queueClient = new QueueClient(environmentData());
    private final String projectKey = TEST_PROJECT.get().getProjectKey();
    private final CustomerRequestDTO request = TEST_REQUEST_1.get();
    private final TraceContext traceContext = product.getPageBinder().bind(TraceContext.class);
    private static final String FIRST_QUEUE = "First queue";
    private static final String SECOND_QUEUE = "Second queue";
    private static final String THIRD_QUEUE = "Third queue";
    private static final String ORDER_BY_QUEUE = "Order By queue";
    private static final String NEW_QUEUE_NAME = "Queue T Pi";
    /**
     * Matches only unresolved requests assigned to AGENT_USER. Among the fixtures that is
     * TEST_REQUEST_2 and TEST_REQUEST_3, and the ordering test expects exactly those two keys.
     */
    private String ORDER_BY_JQL = "resolution = Unresolved AND assignee = " + AGENT_USER.get().getUsername() + " ORDER BY \"Time to resolution\" ASC";
    private List<String> ORDER_BY_COLUMNS =  Arrays.asList("issuekey", "summary", "created", "reporter", "status", "duedate");

    private QueueResponse firstQueue;
    private QueueResponse secondQueue;
    private QueueResponse thirdQueue;
    private QueueResponse orderByQueue;

    @Before
    public void setup()
    {
        queueClient.asUser(ADMIN_USER.get());

        // right().get() takes the successful result of each create call, so a failed creation ends
        // setup with an exception before any test runs.
        firstQueue = queueClient.createQueue(projectKey, FIRST_QUEUE, "", Collections.emptyList()).right().get();
        secondQueue = queueClient.createQueue(projectKey, SECOND_QUEUE, "", Collections.emptyList()).right().get();
        thirdQueue = queueClient.createQueue(projectKey, THIRD_QUEUE, "", Collections.emptyList()).right().get();
        orderByQueue = queueClient.createQueue(projectKey, ORDER_BY_QUEUE, ORDER_BY_JQL, ORDER_BY_COLUMNS).right().get();
    }

    @Test
    public void open_and_edit_issue()
    {
        QueuesPage queuesPage = login(ADMIN_USER, QueuesPage.class, projectKey);
        // The page may already open on the wanted queue, so it is selected only when another one
        // is showing.
        if (!Objects.equals(queuesPage.getSelectedQueue().getName(), FIRST_QUEUE))
        {
            queuesPage.getQueuesList().selectItem(FIRST_QUEUE, Option.some(traceContext.checkpoint()));
        }
        queuesPage.closeJiraInsiderPopup();
        queuesPage.getSelectedQueue()
                .openIssue(request.getIssueKey())
                .setSummary("Updated Summary");

        //Move back to first queue first
        queuesPage.getQueuesList().selectItem(FIRST_QUEUE, Option.some(traceContext.checkpoint()));

        //Check updated summary value
        Poller.waitUntilTrue("Waiting for updated issue summary", Conditions.forSupplier(TIMEOUT, () ->  "Updated Summary".equals(queuesPage.getSelectedQueue().getSummaryForKey(request.getIssueKey()))));
    }

    @Test
    public void create_queue()
    {
        QueuesPage queuesPage = login(ADMIN_USER, QueuesPage.class, projectKey);
        queuesPage.createQueue()
                .setName(NEW_QUEUE_NAME)
                .submit();

        // Queue created and selected?
        Poller.waitUntilTrue("Waiting for new queue to appear", Conditions.forSupplier(TIMEOUT, () -> NEW_QUEUE_NAME.equals(queuesPage.getQueuesList().getSelectedItem())));

        // Check order
        List<String> queueListItems = queuesPage.getQueuesList().getItems();
        // A newly created queue is expected to be added at the end of the list, after the four
        // created in setup.
        Poller.waitUntilTrue("Waiting for new queue to appear in correct order", Conditions.forSupplier(TIMEOUT, () -> NEW_QUEUE_NAME.equals(queueListItems.get(queueListItems.size() - 1))));
    }

    @Test
    public void edit_queue_name()
    {
        String updatedName = "Updated Name";
        QueuesPage queuesPage = login(ADMIN_USER, QueuesPage.class, projectKey);

        // Works on whichever queue the page selects on load, without choosing one first.
        SelectedQueue selectedQueue = queuesPage.getSelectedQueue();
        selectedQueue.edit()
                .setName(updatedName)
                .submit();

        // Queue renamed?
        Poller.waitUntilTrue("Waiting for new queue to appear in correct order", Conditions.forSupplier(TIMEOUT, () ->  updatedName.equals(selectedQueue.getName())));
    }

    @Test
    public void edit_queue_orderby()
    {
        QueuesPage queuesPage = login(ADMIN_USER, QueuesPage.class, projectKey);
        if (!Objects.equals(queuesPage.getSelectedQueue().getName(), ORDER_BY_QUEUE))
        {
            queuesPage.getQueuesList().selectItem(ORDER_BY_QUEUE, Option.some(traceContext.checkpoint()));
        }


        SelectedQueue selectedQueue = queuesPage.getSelectedQueue();
        // Returns only after the JQL editor is ready, so reading the query right away is reliable.
        final EditQueueForm edit = getEditQueueForm(queuesPage.getSelectedQueue());
        // Taken before the query is changed so that the wait below sees the table reload that the
        // change triggers.
        Tracer checkpoint = traceContext.checkpoint();

        String jqlQuery = edit.jqlComponent().advanced().getQuery();
        // Example: "... assignee = X ORDER BY \"Time to resolution\" ASC" splits into "...
        // assignee = X " and "\"Time to resolution\" ASC". A query with no ORDER BY, or with more
        // than one, fails the next assertion.
        String[] splitOnOrderby = StringUtils.splitByWholeSeparator(jqlQuery, "ORDER BY ");

        Assert.assertTrue("jqlQuery should have sections before and after order by clause", splitOnOrderby.length == 2);

        String stringBeforeOrderby = splitOnOrderby[0];
        String stringAfterOrderby = splitOnOrderby[1];

        // A quoted field name contains spaces, so everything up to the closing quote and its space
        // is dropped. For "\"Time to resolution\" ASC" that leaves "ASC". An unquoted field such
        // as "created ASC" only needs the text after its first space removed.
        if (stringAfterOrderby != null && stringAfterOrderby.startsWith("\""))
        {
            stringAfterOrderby = StringUtils.substringAfter(stringAfterOrderby, "\" ");
        }
        else
        {
            stringAfterOrderby = StringUtils.substringAfter(stringAfterOrderby, " ");
        }

        // The original sort field is swapped for Summary, and the direction that followed it is
        // kept. With the example above the result ends "ORDER BY Summary ASC".
        String newQuery = stringBeforeOrderby + " ORDER BY Summary " + stringAfterOrderby;


        edit.jqlComponent().advanced().setQuery(newQuery);

        // The summaries end in "Issue 2" and "Issue 3", so an ascending sort on Summary puts
        // request 2 first.
        List<String> expectedIssues = Arrays.asList(TEST_REQUEST_2.get().getIssueKey(), TEST_REQUEST_3.get().getIssueKey());

        selectedQueue.waitForTableUpdate(checkpoint);
        Assert.assertTrue("The queue should be ordered by summary ASC", Objects.equals(selectedQueue.getIssueKeys(), expectedIssues));

        checkpoint = traceContext.checkpoint();
        // Saving the form reloads the table as well, so a fresh checkpoint is taken first.
        edit.submit();
        selectedQueue.waitForTableUpdate(checkpoint);

        final SelectedQueue selectedQueue2 = queuesPage.getSelectedQueue();
        final EditQueueForm edit2 = getEditQueueForm(selectedQueue2);
        checkpoint = traceContext.checkpoint();

        // Clicking the order-by text in basic mode is expected to flip the direction, so the keys
        // should come back in reverse.
        edit2.jqlComponent().basic().orderBy().clickOrderByText();
        selectedQueue2.waitForTableUpdate(checkpoint);

        Assert.assertTrue("The queue should be order by summary DESC", Objects.equals(Lists.reverse(expectedIssues), (selectedQueue2.getIssueKeys())));

        checkpoint = traceContext.checkpoint();
        edit2.submit();
        selectedQueue2.waitForTableUpdate(checkpoint);

        // The form is opened again after saving to check that the saved queue keeps Summary DESC,
        // not only the unsaved editor.
        final SelectedQueue selectedQueue3 = queuesPage.getSelectedQueue();
        final EditQueueForm edit3 = getEditQueueForm(selectedQueue3);
        OrderByPanel orderBy = edit3.jqlComponent().basic().orderBy();

        Poller.waitUntilEquals("Order by Summary", orderBy.getOrderByText());
        Poller.waitUntilEquals("DESC", orderBy.getOrderByDirection());

    }

    @Test
    public void navigation_when_dirty()
    {
        QueuesPage queuesPage = login(ADMIN_USER, QueuesPage.class, projectKey);
        SelectedQueue selectedQueue = queuesPage.getSelectedQueue();
        // An empty name makes the form dirty and also invalid, which the first save attempt relies
        // on.
        EditQueueForm editForm = selectedQueue.edit().setName("");

        DirtyQueueEditDialog dirtyEditsDialog = clickReportsTab();

        // Leaving the queue with unsaved edits should show the save-changes dialog instead of the
        // reports page.
        Assert.assertTrue("", "Save changes".equals(dirtyEditsDialog.getTitle()));

        Tracer checkpoint = traceContext.checkpoint();
        dirtyEditsDialog.save();
        // Saving with the empty name should fail validation with exactly one error, leaving the
        // user on the form.
        int errorSize = editForm.waitForErrors(checkpoint).getErrorSize();
        Assert.assertTrue("", 1 == errorSize);

        editForm.setName("Updated");
        dirtyEditsDialog = clickReportsTab();

        // With a valid name the save goes through, and navigation continues to the reports page,
        // which is bound to check that it opened.
        dirtyEditsDialog.save(OldReportsPage.class, projectKey);
    }

    /**
     * Opens the edit form for the given queue and waits, up to the slow page load timeout, for the
     * JQL container to get the "ready" class. Callers can then read or set the query at once.
     */
    private EditQueueForm getEditQueueForm(SelectedQueue selectedQueue)
    {
        final EditQueueForm edit = selectedQueue.edit();

        Poller.waitUntilTrue(
                edit.jqlComponent().getContainer().withTimeout(TimeoutType.SLOW_PAGE_LOAD).timed().hasClass("ready"));

        return edit;
    }

    /**
     * Expects the dirty-edits dialog instead of the reports page, so it is only called while the
     * queue form has unsaved changes.
     */
    private DirtyQueueEditDialog clickReportsTab()
    {
        return product.getPageBinder()
                .bind(AgentNavigation.class)
                .goToReports(DirtyQueueEditDialog.class);
    }
}
