// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.server;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;

/** Queues tests for the clients; a server listener calls addTest to run a test again. */
public interface ServerTestCaseProvider
{
    void addTest(TestCaseName testCaseName);
}
