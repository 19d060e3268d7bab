/*
 * JUnit rule that repeats a test annotated with DebugFlakey and pauses when it fails. apply wraps
 * only annotated tests in RepeatStatement, and unannotated tests pass through unchanged. On the
 * first failing run, the error and its stack trace are printed to standard output, the thread
 * sleeps for the configured duration, and the failure is rethrown.
 */
package it.com.tormevex.servicedesk.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class DebugFlakeyRule implements TestRule {
    /**
     * Runtime retention is what lets getAnnotation in apply see this annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface DebugFlakey {
        /** Number of times to repeat the test - defaults to 10 */
        int times() default 10;
        /**
         * Passed straight to Thread.sleep, so the unit is milliseconds.
         */
        int duration() default 36000000; // 10 hours
    }

    private static class RepeatStatement extends Statement {
        private final int times;
        private final int duration;
        private final Statement statement;

        private RepeatStatement(final int times, final int duration, final Statement statement) {
            this.times = times;
            this.statement = statement;
            this.duration = duration;
        }

        @Override public void evaluate() throws Throwable {
            try {
                // The loop ends at the first failure: with times 10 and a failure on run 3, runs 4
                // to 10 never start. A times value of zero or less never runs the test at all.
                for (int i = 0; i < times; i++) {
                    statement.evaluate();
                }
            } catch (Exception e) {
                printError(e);
                Thread.sleep(duration);
                throw e;
            } catch (AssertionError e) {
                printError(e);
                Thread.sleep(duration);
                throw e;
            }
        }
    }

    @Override
    public Statement apply(final Statement statement, final Description description) {
        Statement result = statement;
        final DebugFlakey repeat = description.getAnnotation(DebugFlakey.class);
        if (repeat != null) {
            final int times = repeat.times();
            final int duration = repeat.duration();
            result = new RepeatStatement(times, duration, statement);
        }
        return result;
    }

    private static void printError(final Throwable e) {
        System.out.println("This was the error:");
        System.out.println(e.getMessage());
        System.out.println(String.format("for the exception of type: %s", e.getClass()));
        System.out.println("With this stack trace:");
        for (StackTraceElement line : e.getStackTrace()) {
            System.out.println(line.toString());
        }
        System.out.println("Holding for a while to debug...");
    }
}
