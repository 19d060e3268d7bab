// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.lang.management.ManagementFactory;
import javax.jms.Destination;

import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseResultCollector;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseResultCollector;

/** The result queue: clients send results on it (stamped with their runner id), the server takes them off. */
public class JMSTestCaseResultCollector implements ClientTestCaseResultCollector, ServerTestCaseResultCollector, AutoCloseable
{
    private final JMSConnection connection;
    private final Destination testResultQueue;
    private final String runnerId;

    public JMSTestCaseResultCollector(JMSConfiguration config, JMSConnection connection)
    {
        this.connection = connection;
        this.testResultQueue = connection.queue(config.getTestResultQueue());
        this.runnerId = config.getId() + "-" + ManagementFactory.getRuntimeMXBean().getName();
    }

    @Override
    public void addResult(TestCaseResult result)
    {
        if (result.runnerId == null)
        {
            result.runnerId = runnerId;
        }
        connection.send(testResultQueue, result);
    }

    @Override
    public TestCaseResult nextResult(long timeoutMillis)
    {
        return (TestCaseResult) connection.receive(testResultQueue, timeoutMillis);
    }

    /** Server side: removes results left from an earlier run. */
    public void drain()
    {
        connection.drain(testResultQueue);
    }

    @Override
    public void close()
    {
        connection.close();
    }
}
