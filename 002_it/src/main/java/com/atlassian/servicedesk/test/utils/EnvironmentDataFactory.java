// Product test framework (own code): the environment of the server under test, read from localtest.properties / jira.* properties.
package com.atlassian.servicedesk.test.utils;

import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;

public class EnvironmentDataFactory {
    public static LocalTestEnvironmentData getEnvironmentData() {
        return new LocalTestEnvironmentData();
    }

    public static String getBaseUrl() {
        return getEnvironmentData().getBaseUrl().toExternalForm();
    }
}
