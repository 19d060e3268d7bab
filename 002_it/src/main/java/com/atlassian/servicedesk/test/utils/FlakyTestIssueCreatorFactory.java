package com.atlassian.servicedesk.test.utils;

import hallelujah.util.FlakyTestIssueCreatorPropertiesLoader;

/**
 * Makes a FlakyTestIssueCreator from issuecreator_config.json on the classpath.
 */
public class FlakyTestIssueCreatorFactory
{
    public static FlakyTestIssueCreator createInstance()
    {
        return new FlakyTestIssueCreator(FlakyTestIssueCreatorPropertiesLoader.loadProperties());
    }
}
