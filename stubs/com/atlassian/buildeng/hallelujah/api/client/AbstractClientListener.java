// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.client;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

/** Hears a client's tests. A callback that returns false stops the client once the current test's result is sent. */
public abstract class AbstractClientListener
{
    public boolean onTestStart(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseName testCaseName)
    {
        return true;
    }

    public boolean onPass(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseResult result)
    {
        return true;
    }

    public boolean onFailure(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseResult result)
    {
        return true;
    }

    public boolean onError(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseResult result)
    {
        return true;
    }

    public void onFinish(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector)
    {
    }
}
