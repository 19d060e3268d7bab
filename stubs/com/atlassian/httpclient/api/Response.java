// Stand-in for the outside library com.atlassian.httpclient (api): only the members this suite calls.
package com.atlassian.httpclient.api;

/** A received HTTP response: status code and body text. */
public final class Response {
    private final int statusCode;
    private final String entity;

    public Response(int statusCode, String entity) {
        this.statusCode = statusCode;
        this.entity = entity;
    }

    public int getStatusCode() { return statusCode; }

    public String getEntity() { return entity; }

    @Override
    public String toString() { return "Response(" + statusCode + ")"; }
}
