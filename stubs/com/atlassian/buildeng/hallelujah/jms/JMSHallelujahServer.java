// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.jms;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.api.server.AbstractServerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the suite's tests, collects one accepted result per test (listeners may withhold a result and queue the test
 * again), then announces the end to the clients and writes a JUnit XML report. call() is true when every test has a
 * result, false when the server went idle for the idle timeout first.
 */
public class JMSHallelujahServer implements Callable<Boolean>
{
    private static final Logger log = LoggerFactory.getLogger(JMSHallelujahServer.class);

    private final Builder settings;
    private final List<AbstractServerListener> listeners = new ArrayList<>();

    private JMSHallelujahServer(Builder settings)
    {
        this.settings = settings;
    }

    public static class Builder
    {
        private JMSConfiguration jmsConfig;
        private String suiteName;
        private List<TestCaseName> suiteTests;
        private String testResultFileName;
        private JMSConnectionFactory.DeliveryMode deliveryMode;
        private long serverIdleTimeout;
        private long messageExpiry;

        public Builder setJmsConfig(JMSConfiguration jmsConfig)
        {
            this.jmsConfig = jmsConfig;
            return this;
        }

        public Builder setSuiteName(String suiteName)
        {
            this.suiteName = suiteName;
            return this;
        }

        public Builder setSuiteTests(List<TestCaseName> suiteTests)
        {
            this.suiteTests = suiteTests;
            return this;
        }

        public Builder setTestResultFileName(String testResultFileName)
        {
            this.testResultFileName = testResultFileName;
            return this;
        }

        public Builder setDeliveryMode(JMSConnectionFactory.DeliveryMode deliveryMode)
        {
            this.deliveryMode = deliveryMode;
            return this;
        }

        public Builder setServerIdleTimeout(long serverIdleTimeout)
        {
            this.serverIdleTimeout = serverIdleTimeout;
            return this;
        }

        public Builder setMessageExpiry(long messageExpiry)
        {
            this.messageExpiry = messageExpiry;
            return this;
        }

        public JMSHallelujahServer build()
        {
            if (jmsConfig == null)
            {
                throw new IllegalStateException("No JMS configuration");
            }
            return new JMSHallelujahServer(this);
        }
    }

    public void registerListeners(AbstractServerListener... serverListeners)
    {
        listeners.addAll(Arrays.asList(serverListeners));
    }

    @Override
    public Boolean call() throws Exception
    {
        Map<String, TestCaseName> outstanding = new LinkedHashMap<>();
        Map<String, TestCaseResult> results = new LinkedHashMap<>();
        try (JMSConnection connection = JMSConnectionFactory.getConnection(settings.jmsConfig.getBrokerUrl(), false,
                settings.deliveryMode, settings.serverIdleTimeout, settings.messageExpiry))
        {
            JMSTestCaseProvider provider = new JMSTestCaseProvider(settings.jmsConfig, connection);
            JMSTestCaseResultCollector collector = new JMSTestCaseResultCollector(settings.jmsConfig, connection);
            provider.drain();
            collector.drain();
            for (TestCaseName test : settings.suiteTests)
            {
                if (outstanding.putIfAbsent(test.fullName(), test) == null)
                {
                    provider.addTest(test);
                }
            }
            log.info("Queued {} tests on {} ({})", outstanding.size(), settings.jmsConfig.getTestNameQueue(), connection);
            while (!outstanding.isEmpty())
            {
                TestCaseResult result = collector.nextResult(settings.serverIdleTimeout);
                if (result == null)
                {
                    log.error("No result for {} ms, giving up with {} tests outstanding", settings.serverIdleTimeout, outstanding.size());
                    break;
                }
                String name = result.testCaseName.fullName();
                if (!outstanding.containsKey(name))
                {
                    log.warn("Ignoring a result for a test that is not outstanding: {}", result);
                    continue;
                }
                boolean accepted = true;
                for (AbstractServerListener listener : listeners)
                {
                    accepted &= listener.onResultReceived(collector, provider, result);
                }
                if (accepted)
                {
                    outstanding.remove(name);
                    results.put(name, result);
                    log.info("[{}/{}] {}", results.size(), results.size() + outstanding.size(), result);
                }
            }
            provider.announceEnd();
            for (AbstractServerListener listener : listeners)
            {
                listener.onFinish(provider, collector);
            }
        }
        finally
        {
            writeReport(results, outstanding);
        }
        return outstanding.isEmpty();
    }

    private void writeReport(Map<String, TestCaseResult> results, Map<String, TestCaseName> outstanding) throws Exception
    {
        long failures = results.values().stream().filter(r -> !r.passed && r.failure != null).count();
        long errors = results.values().stream().filter(r -> !r.passed && r.failure == null).count() + outstanding.size();
        double time = results.values().stream().mapToDouble(r -> r.duration).sum();
        try (OutputStream out = new FileOutputStream(settings.testResultFileName))
        {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("testsuite");
            xml.writeAttribute("name", settings.suiteName);
            xml.writeAttribute("tests", String.valueOf(results.size() + outstanding.size()));
            xml.writeAttribute("failures", String.valueOf(failures));
            xml.writeAttribute("errors", String.valueOf(errors));
            xml.writeAttribute("skipped", "0");
            xml.writeAttribute("time", seconds(time));
            for (TestCaseName test : settings.suiteTests)
            {
                TestCaseResult result = results.remove(test.fullName());
                if (result != null)
                {
                    testCase(xml, test, result.duration);
                    if (result.failure != null)
                    {
                        problem(xml, "failure", result.failure.type, result.failure.message, result.failure.log);
                    }
                    else if (!result.passed && result.error != null)
                    {
                        problem(xml, "error", result.error.type, result.error.message, result.error.log);
                    }
                    xml.writeEndElement();
                }
                else if (outstanding.remove(test.fullName()) != null)
                {
                    testCase(xml, test, 0);
                    problem(xml, "error", "NoResult", "No result was received for this test", "");
                    xml.writeEndElement();
                }
            }
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
        log.info("Wrote {}", settings.testResultFileName);
    }

    private static void testCase(XMLStreamWriter xml, TestCaseName test, double duration) throws XMLStreamException
    {
        xml.writeCharacters("\n  ");
        xml.writeStartElement("testcase");
        xml.writeAttribute("classname", test.className);
        xml.writeAttribute("name", test.methodName);
        xml.writeAttribute("time", seconds(duration));
    }

    private static void problem(XMLStreamWriter xml, String element, String type, String message, String text) throws XMLStreamException
    {
        xml.writeStartElement(element);
        xml.writeAttribute("type", xmlSafe(type));
        xml.writeAttribute("message", xmlSafe(message));
        xml.writeCharacters(xmlSafe(text));
        xml.writeEndElement();
    }

    /** Drops the characters XML 1.0 cannot hold (control characters in test output). */
    private static String xmlSafe(String text)
    {
        return text == null ? "" : text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
    }

    private static String seconds(double duration)
    {
        return String.format(Locale.ROOT, "%.3f", duration);
    }
}
