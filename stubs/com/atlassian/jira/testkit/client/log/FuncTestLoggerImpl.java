// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.log;

/** Writes test progress lines to standard output. */
public class FuncTestLoggerImpl {
    public void log(Object message) {
        System.out.println(message);
    }
}
