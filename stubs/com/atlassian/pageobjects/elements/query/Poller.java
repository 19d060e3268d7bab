// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls.
package com.atlassian.pageobjects.elements.query;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.StringDescription;

/** Polls a timed query until its value matches, failing with an AssertionError once the timeout passes. */
public final class Poller {
    private Poller() {
    }

    /** How long one wait may take. */
    public static final class WaitTimeout {
        private final Long millis;

        private WaitTimeout(Long millis) {
            this.millis = millis;
        }

        long millisFor(TimedQuery<?> query) {
            return millis != null ? millis : query.defaultTimeout();
        }
    }

    public static WaitTimeout by(long timeoutInMillis) {
        return new WaitTimeout(timeoutInMillis);
    }

    public static WaitTimeout byDefaultTimeout() {
        return new WaitTimeout(null);
    }

    public static void waitUntilTrue(TimedQuery<Boolean> condition) {
        waitUntilTrue(null, condition);
    }

    public static void waitUntilTrue(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(true), byDefaultTimeout());
    }

    public static void waitUntilFalse(TimedQuery<Boolean> condition) {
        waitUntilFalse(null, condition);
    }

    public static void waitUntilFalse(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(false), byDefaultTimeout());
    }

    public static <T> void waitUntilEquals(T expected, TimedQuery<T> query) {
        waitUntilEquals(null, expected, query);
    }

    public static <T> void waitUntilEquals(String message, T expected, TimedQuery<T> query) {
        waitUntil(message, query, Matchers.equalTo(expected), byDefaultTimeout());
    }

    public static <T> T waitUntil(TimedQuery<T> query, Matcher<? super T> matcher, WaitTimeout timeout) {
        return waitUntil(null, query, matcher, timeout);
    }

    /** Reads the query every interval until the matcher accepts its value and returns that value. */
    public static <T> T waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher, WaitTimeout timeout) {
        long waitFor = timeout.millisFor(query);
        long deadline = System.currentTimeMillis() + waitFor;
        T value;
        while (true) {
            value = query.now();
            if (matcher.matches(value)) {
                return value;
            }
            if (System.currentTimeMillis() >= deadline) {
                break;
            }
            pause(query.interval());
        }
        StringDescription description = new StringDescription();
        if (message != null) {
            description.appendText(message).appendText("\n");
        }
        description.appendText("Waited ").appendValue(waitFor).appendText(" ms for the query")
                .appendText(" to be ").appendDescriptionOf(matcher).appendText("; last value: ").appendValue(value);
        throw new AssertionError(description.toString());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while polling", e);
        }
    }
}
