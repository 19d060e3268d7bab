// Stand-in for the outside library com.atlassian.httpclient (api): only the members this suite calls.
package com.atlassian.httpclient.api;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

/** An HTTP request being built; a client sends it when put() is called and the Future gives the response. */
public abstract class Request {
    private final URI uri;
    private String entity;
    private String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();

    protected Request(URI uri) { this.uri = uri; }

    public URI getUri() { return uri; }

    public String getEntity() { return entity; }

    public String getContentType() { return contentType; }

    public Map<String, String> getHeaders() { return headers; }

    public Request setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public Request setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Request setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Future<Response> put() { return execute("PUT"); }

    /** Sends this request with the given method. */
    protected abstract Future<Response> execute(String method);
}
