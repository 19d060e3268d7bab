// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.io.Serializable;
import javax.jms.Destination;

import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.server.ServerTestCaseProvider;

/**
 * The test-name queue. The server puts tests on it and, when done, announces the end on the topic
 * "&lt;testNameQueue&gt;.end"; a client takes tests off it until the end is announced or the queue stays empty for the
 * connection's receive timeout.
 */
public class JMSTestCaseProvider implements ClientTestCaseProvider, ServerTestCaseProvider, AutoCloseable
{
    private static final long POLL_MILLIS = 1000;

    private final JMSConnection connection;
    private final Destination testNameQueue;
    private final Destination endTopic;

    public JMSTestCaseProvider(JMSConfiguration config, JMSConnection connection)
    {
        this.connection = connection;
        this.testNameQueue = connection.queue(config.getTestNameQueue());
        this.endTopic = connection.topic(config.getTestNameQueue() + ".end");
        connection.consumer(endTopic);
    }

    @Override
    public void addTest(TestCaseName testCaseName)
    {
        connection.send(testNameQueue, testCaseName);
    }

    @Override
    public TestCaseName getNextTest()
    {
        long deadline = System.currentTimeMillis() + connection.receiveTimeout;
        do
        {
            Serializable test = connection.receive(testNameQueue, Math.min(POLL_MILLIS, Math.max(1, deadline - System.currentTimeMillis())));
            if (test != null)
            {
                return (TestCaseName) test;
            }
            if (connection.receive(endTopic, 0) != null)
            {
                return null;
            }
        }
        while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Server side: removes tests left from an earlier run. */
    public void drain()
    {
        connection.drain(testNameQueue);
    }

    /** Server side: tells every waiting client that the run is over. */
    public void announceEnd()
    {
        connection.send(endTopic, Boolean.TRUE);
    }

    @Override
    public void close()
    {
        connection.close();
    }
}
