/*
 * Checks RetryAssert.assertionWithRetry, which calls a block up to the given number of times. It
 * returns the block's value once the block stops throwing. After the final try it rethrows the
 * last AssertionError unchanged, and it wraps a checked exception in a RuntimeException.
 */
package it.com.tormevex.servicedesk.util.retry;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

public class RetryAssertTest
{
    @Test
    public void retriesUntilTheAssertionHoldsAndReturnsItsValue()
    {
        AtomicInteger calls = new AtomicInteger();
        String value = RetryAssert.assertionWithRetry(() -> {
            // Fails on calls 1 and 2 and holds on call 3, the last of the three tries.
            assertTrue("not yet", calls.incrementAndGet() == 3);
            return "held";
        }, 3, 1L);
        assertEquals("held", value);
        assertEquals(3, calls.get());
    }

    @Test
    public void afterTheLastTryTheAssertionsOwnErrorIsThrownAndACheckedExceptionComesWrapped()
    {
        AssertionError failure = new AssertionError("never");
        AtomicInteger calls = new AtomicInteger();
        AssertionError thrown = assertThrows(AssertionError.class, () -> RetryAssert.assertionWithRetry(() -> {
            calls.incrementAndGet();
            throw failure;
        }, 2, 1L));
        // The same error object comes back after both tries ran.
        assertSame(failure, thrown);
        assertEquals(2, calls.get());

        IOException checked = new IOException("io");
        RuntimeException wrapped = assertThrows(RuntimeException.class, () -> RetryAssert.assertionWithRetry(() -> {
            throw checked;
        }, 1, 1L));
        // With one try, the IOException becomes the cause of the thrown RuntimeException.
        assertSame(checked, wrapped.getCause());
    }
}
