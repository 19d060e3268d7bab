/*
 * Integration tests for the service desk queue REST endpoints, driven through QueueClient as the
 * project admin: listing, creating, renaming, reordering one queue or many, deleting, changing
 * columns, scoping JQL to the project and rejecting duplicate names. Before each test, setUp
 * points the client at the admin, records the ids of the queues already listed, then creates three
 * named queues. The bulk-reorder and delete-order tests expect the listing to be that recorded
 * snapshot followed by First, Second and Third. The private helpers assert that a call succeeded
 * and then unwrap the right side of the returned Either.
 */
package it.com.tormevex.servicedesk.rest.queues;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.QueueClient;
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.http.HttpStatus;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class QueueResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * The three users are declared before testProject because instance fields initialise in
     * textual order and the project fixture reads ADMIN_USER and the others.
     */
    @Fixture
    private final UserFixture ADMIN_USER = UserFixture.createUser().build();
    @Fixture
    private final UserFixture CUSTOMER_USER = UserFixture.createUser().build();
    @Fixture
    private final UserFixture AGENT_USER = UserFixture.createUser().build();
    /**
     * ADMIN_USER owns the project and holds both ADMIN and AGENT roles, and it is the user every
     * test acts as.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(ADMIN_USER)
            .withUser(ADMIN_USER, ADMIN, AGENT)
            .withUser(AGENT_USER, AGENT)
            .withUser(CUSTOMER_USER, CUSTOMER)
            .build();

    private final QueueClient queueClient = new QueueClient(environmentData());

    /**
     * Read during field initialisation, so this must stay below the testProject declaration.
     */
    private final String projectKey = testProject.get().getProjectKey();

    /**
     * Passed as the position argument of reorderQueue, with an empty "after" argument, to move a
     * queue to the top.
     */
    private static final String FIRST_POSITION = "First";

    private static final String FIRST_QUEUE = "First queue";
    private static final String SECOND_QUEUE = "Second queue";
    private static final String THIRD_QUEUE = "Third queue";

    private static final String ALPHA_QUEUE = "Alpha queue";
    private static final String BETA_QUEUE = "Beta queue";
    private static final String GAMMA_QUEUE = "Gamma queue";

    /**
     * Fixed-size list from Arrays.asList, so test_add_and_delete_columns copies it into an
     * ArrayList before removing and adding entries.
     */
    private static final List<String> defaultQueueColumns = Arrays.asList("issuekey", "summary", "created", "updated", "duedate");

    /**
     * Column ids used to build the edited column list.
     */
    private static final String ISSUE_KEY = "issuekey";
    private static final String ASSIGNEE = "assignee";
    private static final String SUMMARY = "summary";

    /**
     * Set by setUp and used by the tests that compare whole id orders.
     */
    private QueueResponse firstQueue;
    private QueueResponse secondQueue;
    private QueueResponse thirdQueue;

    /**
     * Ids of the queues listed before setUp adds its three, in listing order.
     */
    private List<Long> preInstalledQueueOrder;

    @Before
    public void setUp() {
        // Must come before the snapshot and the creations so every request runs as the admin.
        queueClient.asUser(ADMIN_USER.get());
        // Taken before the three creations so the snapshot holds only queues that existed
        // beforehand.
        preInstalledQueueOrder = getCurrentQueueOrder();
        firstQueue = createQueue(projectKey, FIRST_QUEUE, "", Collections.emptyList());
        secondQueue = createQueue(projectKey, SECOND_QUEUE, "", Collections.emptyList());
        thirdQueue = createQueue(projectKey, THIRD_QUEUE, "", Collections.emptyList());
    }

    @Test
    public void test_get_queues() {
        // Check that we can get queues without error.
        Either<ClientResponse, List<QueueResponse>> queues1Either = queueClient.getQueues(projectKey);
        // A Left result carries the raw ClientResponse of a failed request.
        assertTrue("Retrieving queues should return queues without error", queues1Either.isRight());
        List<QueueResponse> queues1 = queues1Either.right().get();

        // List should be the same if retrieved a second time.
        Either<ClientResponse, List<QueueResponse>> queues2Either = queueClient.getQueues(projectKey);
        assertTrue("Retrieving queues multiple times should return queues without error", queues2Either.isRight());
        List<QueueResponse> queues2 = queues2Either.right().get();
        // The whole second fetch is checked against the first fetch, including order.
        assertTrue("Retrieving queues multiple times should return the same queues", Objects.equals(queues1, queues2));
    }

    /**
     * The contains checks rely on QueueResponse equality between the object returned by create and
     * the one returned by the listing.
     */
    @Test
    public void test_create_queues() {
        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());
        QueueResponse betaQueue = createQueue(projectKey, BETA_QUEUE, "", Collections.emptyList());

        List<QueueResponse> queues = getQueues(projectKey);
        assertTrue("Creating a queue then retrieving queues should include the created queue", queues.contains(alphaQueue));
        assertTrue("Creating multiple queues then retrieving queues should include the created queues", queues.contains(betaQueue));
    }

    @Test
    public void test_update_queue() {
        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());

        // Name changes to GAMMA_QUEUE while JQL and columns are sent as the same empty values used
        // at creation.
        queueClient.updateQueue(projectKey, alphaQueue.getId(), GAMMA_QUEUE, "", Collections.emptyList());

        // Re-fetched by id so the assertions read stored state, not the update reply.
        Option<QueueResponse> queueOption = queueClient.getQueue(projectKey, alphaQueue.getId());
        assertTrue("Updating a queue then retrieving it should return the queue without error", queueOption.isDefined());

        QueueResponse queue = queueOption.get();
        assertTrue("Updating a queue name then retrieving it should return the queue with the updated name", Objects.equals(GAMMA_QUEUE, queue.getName()));
        assertTrue("Updating a queue name then retrieving it should return the queue with unchanged projectKey", Objects.equals(projectKey, queue.getProjectKey()));
        assertTrue("Updating a queue name then retrieving it should return the queue with unchanged jql", Objects.equals(alphaQueue.getJql(), queue.getJql()));
        assertTrue("Updating a queue name then retrieving it should return the queue with unchanged completeJql", Objects.equals(alphaQueue.getCompleteJql(), queue.getCompleteJql()));
    }

    @Test
    public void test_reorder_queue_first() {
        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());

        List<QueueResponse> queues = getQueues(projectKey);
        // setUp's three queues plus Alpha give at least four, so this holds.
        assertTrue("There should be at least one queue to begin with", queues.size() > 1);
        // Alpha was created last, so it should start at the bottom; this guard makes the later
        // check meaningful.
        assertTrue("Alpha Queue should NOT be the first queue to begin with", !Objects.equals(ALPHA_QUEUE, queues.get(0).getName()));

        // Reorder the queue to the first position.
        queueClient.reorderQueue(projectKey, alphaQueue.getId(), FIRST_POSITION, "");

        // Matched by name, which is unique because duplicate names are rejected.
        queues = getQueues(projectKey);
        // assert that the moved queue is now the first after re-ordering
        assertTrue("A queue should be the first queue after being moved to the first position", Objects.equals(ALPHA_QUEUE, queues.get(0).getName()));
    }

    /**
     * Moves the top queue below the bottom one; with order [A, B, C, D], A is placed after D,
     * giving [B, C, D, A].
     */
    @Test
    public void test_reorder_queue_downwards() {
        List<QueueResponse> queues = getQueues(projectKey);
        assertTrue("There should be at least one queue to begin with", queues.size() > 1);
        QueueResponse firstQueue = queues.get(0);
        QueueResponse lastQueue = queues.get(queues.size() - 1);

        // The "after" argument is the REST path of the queue to place behind, not a bare id.
        String afterString = "/jira/rest/servicedesk/1/servicedesk/" + projectKey + "/queues/custom/" + lastQueue.getId();
        queueClient.reorderQueue(projectKey, firstQueue.getId(), "", afterString);

        queues = getQueues(projectKey);
        assertTrue("A queue should be the last queue after being moved to the last position", Objects.equals(queues.get(queues.size() - 1).getId(), firstQueue.getId()));
    }

    /**
     * Moves the bottom queue to just below the top one; with [A, B, C, D], D goes after A, giving
     * [A, D, B, C], so index 1 must be D. Locals here shadow the fields set in setUp.
     */
    @Test
    public void test_reorder_queue_upwards() {
        List<QueueResponse> queues = getQueues(projectKey);
        assertTrue("There should be at least one queue to begin with", queues.size() > 2);
        QueueResponse firstQueue = queues.get(0);
        QueueResponse secondQueue = queues.get(1);
        QueueResponse lastQueue = queues.get(queues.size() - 1);

        String afterString = "/jira/rest/servicedesk/1/servicedesk/" + projectKey + "/queues/custom/" + firstQueue.getId();
        queueClient.reorderQueue(projectKey, lastQueue.getId(), "", afterString);

        queues = getQueues(projectKey);
        assertTrue("A queue should be in the second position after being move upwards", Objects.equals(queues.get(1).getId(), lastQueue.getId()));
    }

    /**
     * Checks creation order first, then reverses only the three new queues while keeping the
     * snapshot in front.
     */
    @Test
    public void test_reorder_queues_in_bulk() {
        List<Long> actualInitialQueueOrder = getCurrentQueueOrder();
        // ListUtils.union on lists concatenates, so with snapshot [10, 11] and new ids 20, 21, 22
        // this is [10, 11, 20, 21, 22].
        List<Long> expectedInitialQueueOrder = ListUtils.union(preInstalledQueueOrder, Lists.newArrayList(firstQueue.getId(), secondQueue.getId(), thirdQueue.getId()));
        assertThat("The initial order of queues should be in the order the qeues were created", actualInitialQueueOrder, is(expectedInitialQueueOrder));

        // Same example gives [10, 11, 22, 21, 20]; the full list, pre-existing ids included, is
        // sent to reorderQueues.
        List<Long> newQueueOrder = ListUtils.union(preInstalledQueueOrder, Lists.newArrayList(thirdQueue.getId(), secondQueue.getId(), firstQueue.getId()));
        queueClient.reorderQueues(projectKey, newQueueOrder);

        List<Long> actualNewQueueOrder = getCurrentQueueOrder();
        assertThat("The order of queues should be in the order specified after bulk re-order", actualNewQueueOrder, is(newQueueOrder));
    }

    @Test
    public void test_delete_queues() {
        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());
        QueueResponse betaQueue = createQueue(projectKey, BETA_QUEUE, "", Collections.emptyList());

        // Both ids go in one call to cover deleting several queues at once.
        queueClient.deleteQueue(projectKey, alphaQueue.getId(), betaQueue.getId());

        List<QueueResponse> queues = getQueues(projectKey);
        assertTrue("Deleting a queue then retrieving queues should NOT include the deleted queue", !queues.contains(alphaQueue));
        assertTrue("Deleting multiple queue then retrieving queues should NOT include the deleted queues", !queues.contains(betaQueue));
    }

    /**
     * Deleting the middle of the three new queues must close the gap without reshuffling the rest:
     * [snapshot, F, S, T] becomes [snapshot, F, T].
     */
    @Test
    public void test_delete_queue_order_maintained() {
        queueClient.deleteQueue(projectKey, secondQueue.getId());

        List<Long> expectedQueueList = ListUtils.union(preInstalledQueueOrder, Lists.newArrayList(firstQueue.getId(), thirdQueue.getId()));
        List<Long> actualQueueList = getCurrentQueueOrder();
        assertThat("Deleting a queue then retrieving the queue order should NOT include the deleted queue and should maintain ordering of other queues", actualQueueList, is(expectedQueueList));
    }

    /**
     * Trace from the defaults: removing issuekey, appending assignee, then removing and
     * re-appending summary gives [created, updated, duedate, assignee, summary], so the check also
     * covers column order.
     */
    @Test
    public void test_add_and_delete_columns() {
        List<String> updatedColumns = Lists.newArrayList(defaultQueueColumns);
        updatedColumns.remove(ISSUE_KEY);
        updatedColumns.add(ASSIGNEE);
        updatedColumns.remove(SUMMARY);
        updatedColumns.add(SUMMARY);

        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());
        // The name is resent unchanged so only the columns differ from creation.
        queueClient.updateQueue(projectKey, alphaQueue.getId(), ALPHA_QUEUE, "", updatedColumns);

        Option<QueueResponse> queueOption = queueClient.getQueue(projectKey, alphaQueue.getId());
        assertTrue("Updating columns for a queue then retrieving the queue should return the queue without error", queueOption.isDefined());
        // List equality is order-sensitive, so the stored columns must come back in exactly the
        // order sent.
        assertTrue("Updating columns for a queue then retrieving the queue should return the queue with updated columns", Objects.equals(queueOption.get().getColumns(), updatedColumns));
    }

    /**
     * The complete JQL always starts with "project = KEY"; a filter clause is joined with " AND ",
     * while a clause that is only ORDER BY is appended after a space with no AND.
     */
    @Test
    public void test_queue_jql_is_correctly_limited_to_project() {
        QueueResponse alphaQueue = createQueue(projectKey, ALPHA_QUEUE, "", Collections.emptyList());
        // Empty JQL yields just the project clause, e.g. "project = SD".
        assertTrue("Creating a queue should limit the queue jql to the specified project", Objects.equals("project = " + projectKey, alphaQueue.getCompleteJql()));

        QueueResponse betaQueue = createQueue(projectKey, BETA_QUEUE, "assignee = " + ADMIN_USER.get().getUsername() + " ORDER BY summary ASC", Collections.emptyList());
        assertTrue("Creating a queue should limit the queue jql to the specified project and include specified jql restricting to assignee", Objects.equals("project = " + projectKey + " AND assignee = " + ADMIN_USER.get().getUsername() + " ORDER BY summary ASC", betaQueue.getCompleteJql()));

        QueueResponse gammaQueue = createQueue(projectKey, GAMMA_QUEUE, "ORDER BY summary ASC", Collections.emptyList());
        assertTrue("Creating a queue should limit the queue jql to the specified project and include specified jql ordering", Objects.equals("project = " + projectKey + " ORDER BY summary ASC", gammaQueue.getCompleteJql()));
    }

    /**
     * FIRST_QUEUE already exists from setUp, so this create reuses its name.
     */
    @Test
    public void test_duplicate_queue_name() {
        Either<ClientResponse, QueueResponse> responseEither = queueClient.createQueue(projectKey, FIRST_QUEUE, "", Collections.emptyList());
        assertTrue("Creating a duplicate queue should return an error", responseEither.isLeft());
        // The Left side holds the failed ClientResponse, whose status is compared to 400.
        assertEquals("Creating a duplicate queue should return a 400 Error", responseEither.left().get().getStatus(), HttpStatus.BAD_REQUEST.value());
    }

    /**
     * On a failed listing this returns an empty list instead of failing, so a broken request shows
     * up as an order mismatch in the assertion that follows.
     */
    private List<Long> getCurrentQueueOrder() {
        Either<ClientResponse, List<QueueResponse>> currentQueues = queueClient.getQueues(projectKey);
        return currentQueues.right()
                .getOrElse(Lists.newArrayList())
                .stream()
                .map(QueueResponse::getId)
                .collect(Collectors.toList());
    }

    /**
     * Asserts success before unwrapping so a failed create fails the test at this point; the
     * projectKey parameter shadows the field of the same name.
     */
    private QueueResponse createQueue(final String projectKey, final String name, final String jql, final List<String> columns) {
        Either<ClientResponse, QueueResponse> queueEither = queueClient.createQueue(projectKey, name, jql, columns);
        assertTrue(queueEither.isRight());

        return queueEither.right().get();
    }

    /**
     * Same pattern as createQueue: fail at the assertion on a Left, otherwise return the listed
     * queues in server order.
     */
    private List<QueueResponse> getQueues(final String projectKey) {
        Either<ClientResponse, List<QueueResponse>> queueEither = queueClient.getQueues(projectKey);
        assertTrue(queueEither.isRight());

        return queueEither.right().get();
    }
}
