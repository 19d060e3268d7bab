// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.junit;

import java.util.stream.Collectors;

import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseError;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseFailure;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs one JUnit 4 test method; a failed assertion is a failure, anything else thrown is an error. */
public class JUnitClientTestCaseRunner implements ClientTestCaseRunner
{
    @Override
    public TestCaseResult runTest(TestCaseName testCaseName)
    {
        Class<?> testClass;
        try
        {
            testClass = Class.forName(testCaseName.className);
        }
        catch (ClassNotFoundException e)
        {
            return new TestCaseResult(testCaseName, false, 0, new TestCaseError(e.getClass().getName(), e.getMessage(), ""));
        }
        Result result = new JUnitCore().run(Request.method(testClass, testCaseName.methodName));
        double duration = result.getRunTime() / 1000.0;
        if (result.wasSuccessful())
        {
            return new TestCaseResult(testCaseName, true, duration);
        }
        Failure first = result.getFailures().get(0);
        String log = result.getFailures().stream().map(Failure::getTrace).collect(Collectors.joining("\n"));
        String type = first.getException().getClass().getName();
        return first.getException() instanceof AssertionError
                ? new TestCaseResult(testCaseName, false, duration, new TestCaseFailure(type, first.getMessage(), log))
                : new TestCaseResult(testCaseName, false, duration, new TestCaseError(type, first.getMessage(), log));
    }
}
