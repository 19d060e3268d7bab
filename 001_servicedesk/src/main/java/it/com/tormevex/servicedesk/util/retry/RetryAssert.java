/*
 * Re-runs a block of assertion code until it passes or the try budget is spent, then returns the
 * block's value or rethrows the last AssertionError as it was thrown. The retry loop itself comes
 * from fugue's RetryFactory. This class only adapts the block to that loop: assertion failures
 * become a private runtime exception going in, and are unwrapped again coming out.
 */
package it.com.tormevex.servicedesk.util.retry;

import io.atlassian.fugue.retry.ExceptionHandlers;
import io.atlassian.fugue.retry.RetryFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;

public final class RetryAssert {

    private RetryAssert()
    {
        //main utils class
    }

    public static <T> T assertionWithRetry(Callable<T> assertionCode)
    {
        // Ten tries, then the two-argument overload adds a backoff period of 5.
        return assertionWithRetry(assertionCode,10);
    }

    public static <T> T assertionWithRetry(Callable<T> assertionCode, int tries)
    {
        return assertionWithRetry(assertionCode, tries, 5L);
    }

    public static <T> T assertionWithRetry(Callable<T> assertionCode, int tries, long backoffPeriod)
    {
        // Set by the first attempt whatever its outcome. The check in the outer finally fails the
        // call if the retry returned or threw without running the block even once.
        final AtomicBoolean assertExecutedAtleastOnce = new AtomicBoolean(false);
        try
        {
            return RetryFactory.create(
                    () ->
                    {
                        try
                        {
                             return assertionCode.call();
                        }
                        catch (AssertionError error)
                        {
                            // AssertionError is an Error, not an Exception, so it is wrapped in a
                            // RuntimeException subclass that the retry loop can catch and try
                            // again on.
                            throw new RuntimeAssertionError(error);
                        }
                        catch (Exception e)
                        {
                            // Checked exceptions are retried too. If the last try still fails,
                            // they surface wrapped in a plain RuntimeException and are not
                            // unwrapped.
                            throw new RuntimeException(e);
                        }
                        finally
                        {
                            assertExecutedAtleastOnce.compareAndSet(false,true);
                        }
                    },
                    tries,
                    ExceptionHandlers.ignoreExceptionHandler(),
                    backoffPeriod
            ).get();
        }
        catch(RuntimeAssertionError runtimeAssertionError)
        {
            // Hands the caller the original AssertionError, so test reports show the real
            // assertion message.
            throw runtimeAssertionError.getAssertionError();
        }
        finally {
            MatcherAssert.assertThat("Runnable should be executed atleast once inside Retry runnable", assertExecutedAtleastOnce.get(), Is.is(true));
        }
    }

    private static class RuntimeAssertionError extends RuntimeException
    {
        private final AssertionError assertionError;

        private RuntimeAssertionError(AssertionError assertionError) {
            this.assertionError = assertionError;
        }

        AssertionError getAssertionError() {
            return assertionError;
        }
    }
}
