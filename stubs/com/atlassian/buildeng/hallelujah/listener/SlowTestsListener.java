// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.api.server.AbstractServerListener;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseResultCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the given number of slowest test runs when the server finishes. */
public class SlowTestsListener extends AbstractServerListener
{
    private static final Logger log = LoggerFactory.getLogger(SlowTestsListener.class);

    private final int count;
    private final List<TestCaseResult> results = new ArrayList<>();

    public SlowTestsListener(int count)
    {
        this.count = count;
    }

    @Override
    public boolean onResultReceived(ServerTestCaseResultCollector collector, ServerTestCaseProvider provider, TestCaseResult result)
    {
        results.add(result);
        return true;
    }

    @Override
    public void onFinish(ServerTestCaseProvider provider, ServerTestCaseResultCollector collector)
    {
        log.info("The {} slowest test runs:", count);
        results.stream().sorted(Comparator.comparingDouble((TestCaseResult r) -> r.duration).reversed()).limit(count)
                .forEach(r -> log.info(String.format(" %8.1fs %s", r.duration, r.testCaseName)));
    }
}
