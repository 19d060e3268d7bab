// Stand-in for the outside library io.atlassian.fugue (retry): only the members this suite calls.
package io.atlassian.fugue.retry;

/** Told of each failed attempt before the next one. */
@FunctionalInterface
public interface ExceptionHandler {
    void handle(RuntimeException e);
}
