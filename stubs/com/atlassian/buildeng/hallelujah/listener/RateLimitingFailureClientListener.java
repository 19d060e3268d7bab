// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.listener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import com.atlassian.buildeng.hallelujah.api.client.AbstractClientListener;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseResultCollector;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops a client that has maxFailures failed or errored tests within one period: such a client is likely broken and
 * would only burn through the queue; its remaining tests go to other clients.
 */
public class RateLimitingFailureClientListener extends AbstractClientListener
{
    private static final Logger log = LoggerFactory.getLogger(RateLimitingFailureClientListener.class);

    private final int maxFailures;
    private final long periodNanos;
    private final Deque<Long> failureTimes = new ArrayDeque<>();

    public RateLimitingFailureClientListener(int maxFailures, int period, TimeUnit unit)
    {
        this.maxFailures = maxFailures;
        this.periodNanos = unit.toNanos(period);
    }

    @Override
    public boolean onFailure(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseResult result)
    {
        return failed();
    }

    @Override
    public boolean onError(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseResult result)
    {
        return failed();
    }

    private boolean failed()
    {
        long now = System.nanoTime();
        failureTimes.addLast(now);
        while (now - failureTimes.peekFirst() > periodNanos)
        {
            failureTimes.removeFirst();
        }
        if (failureTimes.size() >= maxFailures)
        {
            log.error("{} tests failed within {} s: stopping this client", failureTimes.size(), TimeUnit.NANOSECONDS.toSeconds(periodNanos));
            return false;
        }
        return true;
    }
}
