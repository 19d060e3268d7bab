// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.client;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

/** Takes the client's results back to the server. */
public interface ClientTestCaseResultCollector
{
    void addResult(TestCaseResult result);
}
