/*
 * Integration tests for reordering and deleting service desk queues through the REST client. setUp
 * builds a fresh project with a random key and three users through the test-setup backdoor, logs
 * the client in as the admin, records the ids of queues the project already has, and then creates
 * three queues. Each test compares the id list returned by getQueues with the already present ids
 * followed by the created ids in the expected order. Because of that prefix, the assertions hold
 * however many queues a new project starts with, including none. tearDown deletes the three users
 * after every test.
 */
package it.com.tormevex.servicedesk.rest.queues;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.client.queues.QueueClient;
import it.com.tormevex.servicedesk.client.queues.response.QueuePageResponse;
import it.com.tormevex.servicedesk.client.queues.response.QueueResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class QueueResourceTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Instance fields, so each test instance builds its own users; these are the same users that
     * setUp registers and tearDown deletes.
     */
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    private ProjectResponse project;
    private QueueClient queueClient;
    private QueueResponse firstQueue;
    private QueueResponse secondQueue;
    private QueueResponse thirdQueue;
    /**
     * Ids of the queues present before this test creates its own, in the order the server returns
     * them.
     */
    private List<Long> preInstalledQueueOrder;

    @Before
    public void setUp()
    {
        // setUp runs before every test and tearDown does not delete projects, so each run needs a
        // new project key.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        project = setupData.project(projectKey);

        queueClient = new QueueClient(getBaseUrl());
        // The client must be logged in before getCurrentQueueOrder, which calls getQueues.
        queueClient.asUser(ADMIN_USER);

        // Read before the three queues are created; read afterwards, it would already contain
        // them.
        preInstalledQueueOrder = getCurrentQueueOrder();

        // right().get() throws if creation failed, which aborts setUp before any test body runs.
        firstQueue = (QueueResponse) queueClient.createQueue(projectKey, "First queue", "", Collections.emptyList()).right().get();
        secondQueue = (QueueResponse) queueClient.createQueue(projectKey, "Second queue", "", Collections.emptyList()).right().get();
        thirdQueue = (QueueResponse) queueClient.createQueue(projectKey, "Third queue", "", Collections.emptyList()).right().get();
    }

    @After
    public void tearDown()
    {
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    @Test
    public void reorderQueue()
    {
        List<Long> actualInitialQueueOrder = getCurrentQueueOrder();
        // ListUtils.union on lists concatenates them, e.g. existing [10, 11] plus created [20, 21,
        // 22] gives [10, 11, 20, 21, 22].
        List<Long> expectedInitialQueueOrder = ListUtils.union(
                preInstalledQueueOrder,
                Lists.newArrayList(firstQueue.getId(), secondQueue.getId(), thirdQueue.getId()));
        Assert.assertThat("The initial order of queues should be correct",  actualInitialQueueOrder, CoreMatchers.is(expectedInitialQueueOrder));

        // Keeps the existing queues in front and moves the third queue to the front of the created
        // ones, e.g. [10, 11, 22, 20, 21].
        List<Long> newQueueOrder = ListUtils.union(
                preInstalledQueueOrder,
                Lists.newArrayList(thirdQueue.getId(), firstQueue.getId(), secondQueue.getId()));
        // The reorder call's result is not checked; the test reads the list back instead.
        queueClient.reorderQueue(project.getProjectKey(), newQueueOrder);

        List<Long> actualNewQueueOrder = getCurrentQueueOrder();
        Assert.assertThat("The returned queue list should have the new order", actualNewQueueOrder, CoreMatchers.is(newQueueOrder));
    }

    @Test
    public void deleteQueue()
    {
        queueClient.deleteQueue(project.getProjectKey(),
                Lists.newArrayList(secondQueue.getId()));

        // The remaining queues must keep their relative order, e.g. [10, 11, 20, 22] after
        // deleting 21.
        List<Long> expectedQueueList = ListUtils.union(
                preInstalledQueueOrder,
                Lists.newArrayList(firstQueue.getId(), thirdQueue.getId()));
        List<Long> actualQueueList = getCurrentQueueOrder();
        Assert.assertThat("The returned queue list should not include the deleted queue", actualQueueList, CoreMatchers.is(expectedQueueList));
    }

    private String getBaseUrl()
    {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * Unwraps the success side, so a failed listing throws here, and maps each queue to its id
     * while keeping the server's order.
     */
    private List<Long> getCurrentQueueOrder()
    {
        return ((QueuePageResponse) queueClient.getQueues(project.getProjectKey()).right().get())
                .getQueues().stream().map(queue -> queue.getId()).collect(Collectors.toList());
    }
}
