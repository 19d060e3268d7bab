// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.client;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;

/** Hands the client its tests one by one. */
public interface ClientTestCaseProvider
{
    /** The next test to run, or null when there is none left (queue empty for the receive timeout, or the server has ended). */
    TestCaseName getNextTest();
}
