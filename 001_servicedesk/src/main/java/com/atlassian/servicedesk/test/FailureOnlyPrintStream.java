// Product test framework (own code): a JUnit rule and print stream whose output reaches standard out only when the test fails.
package com.atlassian.servicedesk.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Used as a JUnit rule, it buffers in memory what a test prints to this stream; a passing test's
 * output is discarded.
 */
public class FailureOnlyPrintStream extends PrintStream implements TestRule {
    private final ByteArrayOutputStream buffer;

    public FailureOnlyPrintStream() {
        this(new ByteArrayOutputStream());
    }

    /**
     * Autoflush is on, so each println reaches the buffer at once.
     */
    private FailureOnlyPrintStream(ByteArrayOutputStream buffer) {
        super(buffer, true);
        this.buffer = buffer;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Resetting before the test drops anything written between tests. On failure, the
                // buffer is flushed and printed, then the same failure is rethrown; the finally
                // empties the buffer in every outcome.
                buffer.reset();
                try {
                    base.evaluate();
                } catch (Throwable failure) {
                    flush();
                    System.out.print(buffer.toString());
                    throw failure;
                } finally {
                    buffer.reset();
                }
            }
        };
    }
}
