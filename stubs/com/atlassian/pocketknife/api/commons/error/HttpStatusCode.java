// Stand-in for the outside library com.atlassian.pocketknife (commons): only the members this suite calls.
package com.atlassian.pocketknife.api.commons.error;

/** HTTP status codes as ints. */
public final class HttpStatusCode {
    private HttpStatusCode() {}

    public static final int BAD_REQUEST = 400;
    public static final int FORBIDDEN = 403;
}
