// Stand-in for the outside library com.atlassian.httpclient (api): only the members this suite calls.
package com.atlassian.httpclient.api;

/** HTTP status codes by name. */
public enum HttpStatus {
    OK(200), FOUND(302), SEE_OTHER(303), BAD_REQUEST(400), FORBIDDEN(403), NOT_FOUND(404);

    public final int code;

    HttpStatus(int code) { this.code = code; }
}
