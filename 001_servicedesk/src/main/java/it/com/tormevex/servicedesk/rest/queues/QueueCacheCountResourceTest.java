package it.com.tormevex.servicedesk.rest.queues;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.QueueClient;
import com.atlassian.servicedesk.webtest.json.models.queue.QueueResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.QueueCacheBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskGlobalPropertiesBackdoorClient;
import it.com.tormevex.servicedesk.client.admin.QueueSettingsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests queue counts with count caching off globally, off for the project, and on. Each test gets
 * a new queue whose JQL matches only its own requests, so every count starts at zero.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class QueueCacheCountResourceTest extends BaseServiceDeskIntegrationTest {

    @Fixture
    private static final UserFixture ADMIN_USER = UserFixture.createUser().build();

    @Fixture
    private static final UserFixture PROJECT_ADMIN_USER = UserFixture.createUser().build();

    @Fixture
    private static final UserFixture AGENT_USER = UserFixture.createUser().build();

    @Fixture
    private static final UserFixture CUSTOMER_USER = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(ADMIN_USER)
            .withUser(ADMIN_USER, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(PROJECT_ADMIN_USER, UserRole.ADMIN, UserRole.AGENT)
            .withUser(AGENT_USER, UserRole.AGENT)
            .withUser(CUSTOMER_USER, UserRole.CUSTOMER)
            .build();

    private QueueClient queueClient;
    private QueueCacheBackdoorClient queueCacheBackdoor;
    private ServiceDeskGlobalPropertiesBackdoorClient serviceDeskGlobalPropertiesBackdoorClient;
    private QueueSettingsClient queueSettingsClient;
    private CustomerRequestClient customerRequestClient;
    private QueueResponse queue;
    private String textForJql;

    @Before
    public void setUp() {
        queueClient = new QueueClient(environmentData());

        queueCacheBackdoor = backdoor.queueCacheBackdoorClient();
        serviceDeskGlobalPropertiesBackdoorClient = backdoor.sdGlobalPropertiesBackdoor();
        queueSettingsClient = backdoor.queueSettingsClient();
        customerRequestClient = backdoor.customerRequestClient();

        queueClient.asUser(ADMIN_USER.get());
        queueSettingsClient.asUser(ADMIN_USER.get());
        serviceDeskGlobalPropertiesBackdoorClient.asUser(ADMIN_USER.get());

        // A random 25-letter string keeps requests from other tests or earlier runs out of this
        // queue. It is letters only, so it needs no escaping inside the quoted JQL, e.g. text ~
        // "QwErTy...".
        textForJql = RandomStringUtils.randomAlphabetic(25);
        String jql = "text ~ \"" + textForJql + "\"";

        // Creates a queue which contains requests with randomly generated text 25 characters long
        queue = createQueue(testProject.get().getProjectKey(), RandomStringUtils.randomAlphabetic(20), jql, Collections.emptyList());

        // Counts are included at both global and project level before any test reads them.
        // tearDown resets the project's queue settings afterwards.
        queueSettingsClient.setCustomQueueIncludeCountGlobally(true);
        queueSettingsClient.setCustomQueueIncludeCountForProject(testProject.get().getProjectKey(), true);
    }

    @After
    public void tearDown() {
        // Restores the default cache expiry, which test_get_count_with_cache lowers to 10 ms.
        // Without this, later tests would see an almost immediate expiry.
        serviceDeskGlobalPropertiesBackdoorClient.asUser(ADMIN_USER.get());
        serviceDeskGlobalPropertiesBackdoorClient.resetQueueCountCacheExpiryMillis();

        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.resetQueueSettingState(testProject.get().getProjectKey());
    }

    /**
     * Creates three requests and asserts that previous request count would not get propagated to a new request because caching is off.
     */
    @Test
    public void test_get_count_without_cache() {
        // Side effect is that count cache gets invalidated here on a global level
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.setCustomQueueCachedCountGlobally(false);

        assertNoCacheQueueCount();
    }

    /**
     * Creates three requests and asserts that previous request count would not get propagated to a new request because caching is off on a project level.
     */
    @Test
    public void test_get_count_without_cach_when_disabled_on_project() {
        // Side effect is that count cache gets invalidated here on a global level
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.setCustomQueueCachedCountGlobally(true);

        // Side effect is that count cache gets invalidated here on project level
        queueSettingsClient.asUser(PROJECT_ADMIN_USER.get());
        // The project-level false must win over the global true, because assertNoCacheQueueCount
        // expects live counts.
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(), false);

        assertNoCacheQueueCount();
    }

    /**
     * This test is very much time dependent so it is split into focused areas of testing. These are
     * 1) Count of first call is always zero as is becomes cached
     * 2) Subsequent call reflects the creation of 2 requests
     * 3) Creates a request, calls with cache on and finds the current count
     * 4) Creates a request and calls with cache finds count of 3 which is wrong (!)
     * 5) Forces the cache to expire in 10ms and calls with cache finds that count is still 3, a single call does not invoke recalculation
     * 6) Calls with cache finds that count is eventually updated to 4
     * 7) Calls as a different user and count gets cached for the different user so return 0
     * 8) When a user that just had the count cached done fetches the count it is actually 4
     *
     */
    @Test
    public void test_get_count_with_cache() throws InterruptedException {
        // Enable count caching globally and for the project
        queueSettingsClient.asUser(ADMIN_USER.get());
        queueSettingsClient.setCustomQueueCachedCountGlobally(true);
        queueSettingsClient.setCustomQueueCachedCountForProject(testProject.get().getProjectKey(), true);
        // Starts with the default expiry so the cache does not expire between the early steps,
        // which expect stale values.
        serviceDeskGlobalPropertiesBackdoorClient.resetQueueCountCacheExpiryMillis();

        // Two new requests are created
        createRequest();
        createRequest();

        queueCacheBackdoor.asUser(AGENT_USER.get());
        // Asserting that a count will not be cached for a user if there was not previous value
        Long queueCacheCount = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 0L);
        Assert.assertThat("Initial cache value is 0", queueCacheCount, CoreMatchers.is(0L));
        // Asserting that after initializing a cache value the next call to getQueueCacheCount will actually return a correct count
        Long queueCacheCount1 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 2L);
        Assert.assertThat("Cached has returned the previous value", queueCacheCount1, CoreMatchers.is(2L));

        // A new request is created so actual count should be 3
        createRequest();

        Long queueCount = queueCacheBackdoor.getQueueCount(queue.getId(), testProject.get().getServiceDeskId());
        Assert.assertThat("Non cached call has returned the current value", queueCount, CoreMatchers.is(3L));
        // The non cached call has updated the previously cached value of 2
        Long queueCacheCount2 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 3L);
        Assert.assertThat("Cached has returned the current value as cache updated by non cached call", queueCacheCount2, CoreMatchers.is(3L));

        // A new request is created so actual count should be 4
        createRequest();

        // This assertion is embracing the wrong cached count because the cache has not expired yet
        Long queueCacheCount3 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 3L);
        Assert.assertThat("Cached has returned the previous value", queueCacheCount3, CoreMatchers.is(3L));

        // This forces the cache to expire in 10ms but a first call will not trigger an update but will update the hit count
        serviceDeskGlobalPropertiesBackdoorClient.setQueueCountCacheExpiryMillis(10L);

        // Relies on the 10 ms expiry having passed. The first read after expiry still returns the
        // stale 3.
        Long queueCacheCount4 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 3L);
        Assert.assertThat("Cached has returned the previous value", queueCacheCount4, CoreMatchers.is(3L));

        // Multiple calls will trigger a cache update so the actual count of 4 will be flushed to the cache
        Long queueCacheCount5 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 4L);
        Assert.assertThat("Cached has reloaded and returned 4", queueCacheCount5, CoreMatchers.is(4L));

        // Counts are cached per user, so the project admin's first cached read returns 0 again.
        queueCacheBackdoor.asUser(PROJECT_ADMIN_USER.get());
        Long queueCacheCountProjectAdmin = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 0L);
        Assert.assertThat("Cache is new when different user requests count", queueCacheCountProjectAdmin, CoreMatchers.is(0L));
        Long queueCacheCount6 = queueCacheBackdoor.getQueueCacheCount(queue.getId(), testProject.get().getServiceDeskId(), 4L);
        Assert.assertThat("Cached has been loaded for other users and eventually correct", queueCacheCount6, CoreMatchers.is(4L));
    }

    /**
     * Uses only the uncached count against a queue with no matching requests: 2 after two
     * requests, 3 after a third, still 3 for a different user.
     */
    private void assertNoCacheQueueCount() {
        // Two new requests are created
        createRequest();
        createRequest();

        // The number of requests found is 2
        queueCacheBackdoor.asUser(AGENT_USER.get());
        Long queueCount = queueCacheBackdoor.getQueueCount(queue.getId(), testProject.get().getServiceDeskId());
        Assert.assertThat(queueCount, CoreMatchers.is(2L));

        createRequest();

        // Now we have 3 requests in the same queue and the count returned is 3
        queueCount = queueCacheBackdoor.getQueueCount(queue.getId(), testProject.get().getServiceDeskId());
        Assert.assertThat(queueCount, CoreMatchers.is(3L));

        // Request count is not cached so type of user has no effect on count
        queueCacheBackdoor.asUser(PROJECT_ADMIN_USER.get());
        queueCount = queueCacheBackdoor.getQueueCount(queue.getId(), testProject.get().getServiceDeskId());
        Assert.assertThat(queueCount, CoreMatchers.is(3L));
    }

    /**
     * Logs in as the customer on every call. Summary and description are both the random text, so
     * each request matches the queue's JQL. It throws if the project has no request types.
     */
    private void createRequest() {
        customerRequestClient.loginAs(CUSTOMER_USER.get().getUsername(), CUSTOMER_USER.get().getPassword());
        customerRequestClient.createRequest(
                testProject.get().getServiceDeskId(),
                testProject.get().getRequestTypeResponses()
                        .stream()
                        .findFirst()
                        .map(RequestTypeResponse::getId)
                        .orElseThrow(() -> new RuntimeException("No request types")),
                textForJql,
                Option.some(textForJql),
                Collections.emptyMap());
    }

    private QueueResponse createQueue(String projectKey, String name, String jql, List<String> columns) {
        // Asserts Right before right().get(), so a failed queue creation shows up as an assertion
        // failure in setUp.
        Either<ClientResponse, QueueResponse> queueEither = queueClient.createQueue(projectKey, name, jql, columns);
        Assert.assertTrue(queueEither.isRight());
        return queueEither.right().get();
    }
}
