// Stand-in for the outside functional-test library: only the members this suite calls.
package com.atlassian.jira.webtests.util;

/** The web-test view of the server under test; the same settings as the test-kit one. */
public interface JIRAEnvironmentData extends com.atlassian.jira.testkit.client.JIRAEnvironmentData {
}
