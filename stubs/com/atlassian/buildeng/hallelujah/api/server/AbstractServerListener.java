// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.server;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

/** Hears the server's results. */
public abstract class AbstractServerListener
{
    /**
     * Called for each result received. Returning false withholds the result: the test stays outstanding, and the
     * listener is expected to have queued it again through the provider.
     */
    public boolean onResultReceived(ServerTestCaseResultCollector collector, ServerTestCaseProvider provider, TestCaseResult result)
    {
        return true;
    }

    public void onFinish(ServerTestCaseProvider provider, ServerTestCaseResultCollector collector)
    {
    }
}
