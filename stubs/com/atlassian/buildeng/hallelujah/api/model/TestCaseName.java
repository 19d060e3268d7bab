// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.api.model;

import java.io.Serializable;
import java.util.Objects;

/** One test: a class and a method (a ScalaTest test name for suites). Travels over JMS serialized. */
public class TestCaseName implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String className;
    public final String methodName;

    public TestCaseName(String className, String methodName)
    {
        this.className = className;
        this.methodName = methodName;
    }

    public String fullName()
    {
        return className + "." + methodName;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TestCaseName && ((TestCaseName) o).fullName().equals(fullName());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(className, methodName);
    }

    @Override
    public String toString()
    {
        return fullName();
    }
}
