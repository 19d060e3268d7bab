/*
 * JUnit rule for chasing intermittent failures. On a test method annotated with @DebugFlakey, it
 * replaces the test statement with one that runs the test repeatedly. When a run fails, it prints
 * the failure, holds the thread for the configured time so the environment can be inspected, then
 * rethrows. Tests without the annotation run unchanged.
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
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DebugFlakey{
        /**
         * Number of consecutive runs. The first failing run ends the loop, and a value of zero or
         * less means the test body never runs.
         */
        int times() default 10;
        /**
         * Milliseconds passed to Thread.sleep. The default of 36,000,000 is ten hours and fits in
         * an int.
         */
        int duration() default 1000 * 60 * 60 * 10; // Sleep for 10 hours by default
    }

    private static class RepeatStatement extends Statement {

        private final int times;
        private final int duration;
        private final Statement statement;

        private RepeatStatement(int times, int duration, Statement statement) {
            this.times = times;
            this.statement = statement;
            this.duration = duration;
        }

        /**
         * Exceptions and AssertionErrors are each printed, held and rethrown unchanged, so JUnit
         * still reports the original failure. Other Errors propagate at once, without the print or
         * the hold.
         */
        @Override
        public void evaluate() throws Throwable {
            try {
                for (int i = 0; i < times; i++) {
                    statement.evaluate();
                }
            }
            catch (Exception e){
                printError(e);
                Thread.sleep(duration);
                throw e;
            }
            catch (AssertionError e){
                printError(e);
                Thread.sleep(duration);
                throw e;
            }

        }
    }

    @Override
    public Statement apply(Statement statement, Description description) {
        Statement result = statement;
        // Repeat count and hold duration come from the DebugFlakey annotation
        // eg. @DebugFlakey(times = N)
        DebugFlakey repeat = description.getAnnotation(DebugFlakey.class);
        if (repeat != null) {
            int times = repeat.times();
            int duration = repeat.duration();
            result = new RepeatStatement(times, duration, statement);
        }
        return result;
    }

    /**
     * Writes to standard output rather than a logger: the message, the exception class and each
     * stack frame on its own line.
     */
    private static void printError(Throwable e){
        System.out.println("This was the error:");
        System.out.println(e.getMessage());
        System.out.println(String.format("for the exception of type: %s", e.getClass()));
        System.out.println("With this stack trace:");
        for(StackTraceElement line:  e.getStackTrace()){
            System.out.println(line.toString());
        }
        System.out.println("Holding for a while to debug...");
    }
}
