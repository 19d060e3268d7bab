// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.model;

import java.io.Serializable;

/** The outcome of one run of a test; duration in seconds; runnerId names the client that ran it. */
public class TestCaseResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final TestCaseName testCaseName;
    public final boolean passed;
    public double duration;
    public final TestCaseFailure failure;
    public final TestCaseError error;
    public String runnerId;

    public TestCaseResult(TestCaseName testCaseName, boolean passed, double duration)
    {
        this(testCaseName, passed, duration, null, null);
    }

    public TestCaseResult(TestCaseName testCaseName, boolean passed, double duration, TestCaseFailure failure)
    {
        this(testCaseName, passed, duration, failure, null);
    }

    public TestCaseResult(TestCaseName testCaseName, boolean passed, double duration, TestCaseError error)
    {
        this(testCaseName, passed, duration, null, error);
    }

    private TestCaseResult(TestCaseName testCaseName, boolean passed, double duration, TestCaseFailure failure, TestCaseError error)
    {
        this.testCaseName = testCaseName;
        this.passed = passed;
        this.duration = duration;
        this.failure = failure;
        this.error = error;
    }

    @Override
    public String toString()
    {
        return testCaseName + (passed ? " passed" : failure != null ? " failed" : " errored") + " in " + duration + "s"
                + (runnerId == null ? "" : " on " + runnerId);
    }
}
