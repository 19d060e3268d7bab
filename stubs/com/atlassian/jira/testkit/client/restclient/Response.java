// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

/** An HTTP answer: its status, the errors on failure and the body on success. */
public class Response<T> {
    public final int statusCode;
    public final Errors entity;
    public final T body;

    public Response(int statusCode, Errors entity) {
        this(statusCode, entity, null);
    }

    public Response(int statusCode, Errors entity, T body) {
        this.statusCode = statusCode;
        this.entity = entity;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{statusCode=" + statusCode + ", entity=" + entity + ", body=" + body + "}";
    }
}
