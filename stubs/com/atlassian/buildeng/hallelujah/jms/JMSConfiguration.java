// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Where the broker is and which queues one hallelujah run uses; id names the run's clients (their runner ids). */
public class JMSConfiguration
{
    /** Read from the classpath; each key may be overridden by a system property of the same name. */
    public static final String DEFAULTS_FILE = "hallelujah-jms.properties";

    private final String brokerUrl;
    private final String testNameQueue;
    private final String testResultQueue;
    private final String id;

    private JMSConfiguration(String brokerUrl, String testNameQueue, String testResultQueue, String id)
    {
        this.brokerUrl = brokerUrl;
        this.testNameQueue = testNameQueue;
        this.testResultQueue = testResultQueue;
        this.id = id;
    }

    public static JMSConfiguration fromParams(String brokerUrl, String testNameQueue, String testResultQueue, String id)
    {
        return new JMSConfiguration(brokerUrl, testNameQueue, testResultQueue, id);
    }

    public static JMSConfiguration fromSystemPropertiesRespectingDefaultFile()
    {
        Properties defaults = new Properties();
        try (InputStream in = JMSConfiguration.class.getClassLoader().getResourceAsStream(DEFAULTS_FILE))
        {
            if (in != null)
            {
                defaults.load(in);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return new JMSConfiguration(setting(defaults, "hallelujah.brokerUrl"), setting(defaults, "hallelujah.testNameQueue"),
                setting(defaults, "hallelujah.testResultQueue"), setting(defaults, "hallelujah.id"));
    }

    private static String setting(Properties defaults, String key)
    {
        String value = System.getProperty(key, defaults.getProperty(key));
        if (value == null || value.trim().isEmpty())
        {
            throw new IllegalStateException("No " + key + " in the system properties or in " + DEFAULTS_FILE);
        }
        return value.trim();
    }

    public String getBrokerUrl()
    {
        return brokerUrl;
    }

    public String getTestNameQueue()
    {
        return testNameQueue;
    }

    public String getTestResultQueue()
    {
        return testResultQueue;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "JMSConfiguration[brokerUrl=" + brokerUrl + ", testNameQueue=" + testNameQueue + ", testResultQueue="
                + testResultQueue + ", id=" + id + "]";
    }
}
