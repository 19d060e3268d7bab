// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.model;

import java.io.Serializable;

/** Why a test did not pass: the JUnit report's <failure> element (type, message, log as its text). */
public class TestCaseFailure implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String type;
    public final String message;
    public final String log;

    public TestCaseFailure(String type, String message, String log)
    {
        this.type = type;
        this.message = message;
        this.log = log;
    }

    @Override
    public String toString()
    {
        return type + ": " + message + "\n" + log;
    }
}
