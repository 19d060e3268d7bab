// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.util.Arrays;
import javax.jms.JMSException;
import org.apache.activemq.ActiveMQConnectionFactory;

/** Opens a started connection to the ActiveMQ broker, with the message settings both sides use. */
public class JMSConnectionFactory
{
    public enum DeliveryMode
    {
        NON_PERSISTENT(javax.jms.DeliveryMode.NON_PERSISTENT);

        final int jmsValue;

        DeliveryMode(int jmsValue)
        {
            this.jmsValue = jmsValue;
        }
    }

    /**
     * @param preFetching false makes each consumer take one test at a time, so tests spread over all clients
     * @param receiveTimeout how long (ms) a client waits for its next test
     * @param messageExpiry time to live (ms) of each message sent; 0 for none
     */
    public static JMSConnection getConnection(String brokerUrl, boolean preFetching, DeliveryMode deliveryMode,
            long receiveTimeout, long messageExpiry)
    {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
        // Tests and results travel as serialized model objects.
        factory.setTrustedPackages(Arrays.asList("com.atlassian.buildeng.hallelujah.api.model", "java.lang", "java.util"));
        if (!preFetching)
        {
            factory.getPrefetchPolicy().setQueuePrefetch(0);
        }
        try
        {
            return new JMSConnection(brokerUrl, factory.createConnection(), preFetching, deliveryMode, receiveTimeout, messageExpiry);
        }
        catch (JMSException e)
        {
            throw new IllegalStateException("Cannot connect to the JMS broker at " + brokerUrl, e);
        }
    }
}
