// Stand-in for the outside library com.atlassian.util.concurrent: only the members this suite calls.
package com.atlassian.util.concurrent;

/** An InterruptedException carried as an unchecked exception. */
public class RuntimeInterruptedException extends RuntimeException {
    public RuntimeInterruptedException(InterruptedException cause) { super(cause); }

    @Override
    public synchronized InterruptedException getCause() { return (InterruptedException) super.getCause(); }
}
