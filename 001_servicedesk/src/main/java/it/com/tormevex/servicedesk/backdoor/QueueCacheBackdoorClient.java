/*
 * Reads a queue's live issue count and its cached count through backdoor GETs under
 * /rest/backdoor/1/sd-queue-count. The cached count is polled until it reaches an expected value
 * or a timeout passes, which lets a caller wait for the cache. Any error response is logged and
 * thrown at once, without retry.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.base.Stopwatch;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueCacheBackdoorClient extends RestClient {
    private final static Logger logger = LoggerFactory.getLogger(QueueCacheBackdoorClient.class);
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/sd-queue-count";

    public QueueCacheBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public Long getQueueCount(long queueId, long serviceDeskId) {
        // Both ids become path segments, so queue 3 in service desk 1 reads "/3/1/queue-count".
        return getLong("/" + queueId + "/" + serviceDeskId + "/queue-count").fold(
                error -> {
                    logger.error("Received error response\n : {}", error.getEntity(String.class));
                    throw new RuntimeException("Error returned instead of a number");
                },
                Function.identity());
    }

    public Long getQueueCacheCount(long queueId, long serviceDeskId, long expectedValue) throws InterruptedException {
        long defaultTimeout = TimeUnit.SECONDS.toMillis(5L); //5 second should be more than enough if the cache is working how we expect
        return getQueueCacheCount(queueId, serviceDeskId, expectedValue, defaultTimeout);
    }

    public Long getQueueCacheCount(long queueId, long serviceDeskId, long expectedValue, long timeoutMs) throws InterruptedException {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        //make it do-while so it returns if we timeout is set to 0ms
        do {
            Long value = getLong("/" + queueId + "/" + serviceDeskId + "/queue-cache-count").fold(
                    error -> {
                        logger.error("Received error response\n : {}", error.getEntity(String.class));
                        throw new RuntimeException("Error returned instead of a number");
                    },
                    Function.identity());
            // The value only has to be at least expectedValue, so an overshoot also returns. A
            // null value keeps the loop polling.
            if (value != null && value >= expectedValue) {
                return value;
            }
            // Each pass pauses 10 ms. With a 5000 ms timeout that caps the loop near 500 requests,
            // and fewer when requests are slow.
            Thread.sleep(10L);
        } while (stopwatch.elapsed(TimeUnit.MILLISECONDS) < timeoutMs);
        // Reached only when the elapsed time reaches timeoutMs without a match.
        throw new RuntimeException("Timed out while waiting for expected cached value");
    }


}
