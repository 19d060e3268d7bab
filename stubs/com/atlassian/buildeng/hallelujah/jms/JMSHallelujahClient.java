// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.atlassian.buildeng.hallelujah.api.client.AbstractClientListener;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseResultCollector;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseError;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes tests from the provider, runs each through the runner and sends its result to the collector, until the
 * provider has no more or a listener asks to stop.
 */
public class JMSHallelujahClient
{
    private static final Logger log = LoggerFactory.getLogger(JMSHallelujahClient.class);

    private final ClientTestCaseProvider provider;
    private final ClientTestCaseRunner runner;
    private final ClientTestCaseResultCollector collector;
    private final List<AbstractClientListener> listeners = new ArrayList<>();

    private JMSHallelujahClient(ClientTestCaseProvider provider, ClientTestCaseRunner runner, ClientTestCaseResultCollector collector)
    {
        this.provider = provider;
        this.runner = runner;
        this.collector = collector;
    }

    public static class Builder
    {
        public JMSHallelujahClient buildWith(ClientTestCaseProvider provider, ClientTestCaseRunner runner, ClientTestCaseResultCollector collector)
        {
            return new JMSHallelujahClient(provider, runner, collector);
        }
    }

    public void registerListeners(AbstractClientListener... clientListeners)
    {
        listeners.addAll(Arrays.asList(clientListeners));
    }

    public void run() throws Exception
    {
        int count = 0;
        try
        {
            boolean goOn = true;
            TestCaseName test;
            while (goOn && (test = provider.getNextTest()) != null)
            {
                for (AbstractClientListener listener : listeners)
                {
                    goOn &= listener.onTestStart(runner, provider, collector, test);
                }
                TestCaseResult result = runSafely(test);
                collector.addResult(result);
                count++;
                for (AbstractClientListener listener : listeners)
                {
                    goOn &= result.passed ? listener.onPass(runner, provider, collector, result)
                            : result.failure != null ? listener.onFailure(runner, provider, collector, result)
                            : listener.onError(runner, provider, collector, result);
                }
            }
            log.info("Client ran {} tests{}", count, goOn ? "" : " and was stopped by a listener");
        }
        finally
        {
            for (AbstractClientListener listener : listeners)
            {
                listener.onFinish(runner, provider, collector);
            }
            for (Object part : Arrays.asList(provider, collector))
            {
                if (part instanceof AutoCloseable)
                {
                    ((AutoCloseable) part).close();
                }
            }
        }
    }

    private TestCaseResult runSafely(TestCaseName test)
    {
        try
        {
            return runner.runTest(test);
        }
        catch (RuntimeException | LinkageError e)
        {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            return new TestCaseResult(test, false, 0, new TestCaseError(e.getClass().getName(), e.getMessage(), trace.toString()));
        }
    }
}
