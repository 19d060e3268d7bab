// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.util;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Reads jira.protocol, jira.host, jira.port and jira.context from system properties, else from the
 * properties file named by the system property test.server.properties (default localtest.properties,
 * looked up on the classpath, then on disk), else http://localhost:2990/jira.
 */
public class TestKitLocalEnvironmentData implements JIRAEnvironmentData {
    public static final String PROPERTIES_KEY = "test.server.properties";
    public static final String DEFAULT_PROPERTIES_FILE = "localtest.properties";

    private final URL baseUrl;

    public TestKitLocalEnvironmentData() {
        this(loadProperties(PROPERTIES_KEY, DEFAULT_PROPERTIES_FILE));
    }

    public TestKitLocalEnvironmentData(Properties properties) {
        String protocol = setting(properties, "jira.protocol", "http");
        String host = setting(properties, "jira.host", "localhost");
        int port = Integer.parseInt(setting(properties, "jira.port", "2990"));
        String context = setting(properties, "jira.context", "/jira");
        if (!context.isEmpty() && !context.startsWith("/")) {
            context = "/" + context;
        }
        try {
            baseUrl = new URL(protocol, host, port, context);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad server settings", e);
        }
    }

    private static String setting(Properties properties, String key, String fallback) {
        return System.getProperty(key, properties.getProperty(key, fallback)).trim();
    }

    /** Loads the file named by system property {@code key}, or {@code defaultFile}; empty if neither exists. */
    public static Properties loadProperties(String key, String defaultFile) {
        String name = System.getProperty(key, defaultFile);
        Properties properties = new Properties();
        try (InputStream in = open(name)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        return properties;
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = TestKitLocalEnvironmentData.class.getClassLoader().getResourceAsStream(name);
        if (in == null && new File(name).isFile()) {
            in = new FileInputStream(name);
        }
        return in;
    }

    @Override
    public URL getBaseUrl() {
        return baseUrl;
    }
}
