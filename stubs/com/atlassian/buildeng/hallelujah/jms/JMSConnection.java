// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/** One broker connection with one session: sends and receives serialized objects. Used from one thread. */
public class JMSConnection implements AutoCloseable
{
    private final String brokerUrl;
    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    private final Map<Destination, MessageConsumer> consumers = new HashMap<>();
    private final boolean preFetching;
    private final JMSConnectionFactory.DeliveryMode deliveryMode;
    final long receiveTimeout;
    private final long messageExpiry;

    JMSConnection(String brokerUrl, Connection connection, boolean preFetching, JMSConnectionFactory.DeliveryMode deliveryMode,
            long receiveTimeout, long messageExpiry) throws JMSException
    {
        this.brokerUrl = brokerUrl;
        this.connection = connection;
        this.preFetching = preFetching;
        this.deliveryMode = deliveryMode;
        this.receiveTimeout = receiveTimeout;
        this.messageExpiry = messageExpiry;
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(null);
    }

    Destination queue(String name)
    {
        try
        {
            return session.createQueue(name);
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    Destination topic(String name)
    {
        try
        {
            return session.createTopic(name);
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void send(Destination destination, Serializable body)
    {
        try
        {
            ObjectMessage message = session.createObjectMessage(body);
            producer.send(destination, message, deliveryMode.jmsValue, Message.DEFAULT_PRIORITY, messageExpiry);
        }
        catch (JMSException e)
        {
            throw new IllegalStateException("Cannot send " + body + " to " + destination, e);
        }
    }

    /** Subscribes now (a topic subscription only hears what is sent after it exists). */
    MessageConsumer consumer(Destination destination)
    {
        return consumers.computeIfAbsent(destination, d -> {
            try
            {
                return session.createConsumer(d);
            }
            catch (JMSException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The next object from the destination, or null when none came within timeoutMillis (0 or less: only what is there now). */
    Serializable receive(Destination destination, long timeoutMillis)
    {
        try
        {
            Message message = timeoutMillis > 0 ? consumer(destination).receive(timeoutMillis) : consumer(destination).receiveNoWait();
            return message == null ? null : ((ObjectMessage) message).getObject();
        }
        catch (JMSException e)
        {
            throw new IllegalStateException("Cannot receive from " + destination, e);
        }
    }

    /** Throws away what is left in a queue from an earlier run. */
    void drain(Destination queue)
    {
        while (receive(queue, 200) != null)
        {
            // discard
        }
    }

    @Override
    public void close()
    {
        try
        {
            connection.close();
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return "JMSConnection[broker=" + brokerUrl + ", preFetching=" + preFetching + ", deliveryMode=" + deliveryMode
                + ", receiveTimeout=" + receiveTimeout + "ms, messageExpiry=" + messageExpiry + "ms]";
    }
}
