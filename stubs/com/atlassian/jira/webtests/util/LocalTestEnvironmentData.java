// Stand-in for the outside functional-test library: only the members this suite calls.
package com.atlassian.jira.webtests.util;

import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;

import java.util.Properties;

/** Server settings read as TestKitLocalEnvironmentData reads them; no XML data location is used. */
public class LocalTestEnvironmentData extends TestKitLocalEnvironmentData implements JIRAEnvironmentData {
    public LocalTestEnvironmentData() {
        this(loadProperties(PROPERTIES_KEY, DEFAULT_PROPERTIES_FILE), null);
    }

    public LocalTestEnvironmentData(Properties properties, String xmlDataLocation) {
        super(properties);
    }

    public static Properties loadProperties(String key, String defaultFile) {
        return TestKitLocalEnvironmentData.loadProperties(key, defaultFile);
    }
}
