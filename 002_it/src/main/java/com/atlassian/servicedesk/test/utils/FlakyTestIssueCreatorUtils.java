package com.atlassian.servicedesk.test.utils;

/**
 * Builds the part of a flaky-test issue's description that one failed run adds: its runner, a link to its build
 * artifacts and its failure log.
 */
public class FlakyTestIssueCreatorUtils
{
    public static String createIssueDescriptionMessage(String failureLog, String runnerId, String buildUrl)
    {
        return "*Runner Id:" + runnerId + "*\n"
                + "[Test Artifacts link|" + buildUrl + "/browse/" + runnerId + "/artifact]"
                + "{noformat}\n" + failureLog + "\n{noformat}";
    }
}
