// Stand-in for the outside REST client library: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.jira.rest.client.api;

import java.util.concurrent.CompletableFuture;

/** The result of a call still running; claim waits for it and rethrows its failure unchecked. */
public class Promise<T> extends CompletableFuture<T> {
    public T claim() {
        return join();
    }
}
