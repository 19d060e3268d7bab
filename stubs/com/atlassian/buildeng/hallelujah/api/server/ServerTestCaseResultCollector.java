// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.server;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

/** Brings the clients' results to the server. */
public interface ServerTestCaseResultCollector
{
    /** The next result, or null when none came within timeoutMillis. */
    TestCaseResult nextResult(long timeoutMillis);
}
