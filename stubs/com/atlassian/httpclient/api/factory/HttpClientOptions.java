// Stand-in for the outside library com.atlassian.httpclient (api): only the members this suite calls.
package com.atlassian.httpclient.api.factory;

import java.util.concurrent.TimeUnit;

/** Settings of an HTTP client; times are kept in milliseconds. */
public final class HttpClientOptions {
    private long socketTimeoutMillis = 20_000;
    private long connectionTimeoutMillis = 5_000;

    public void setSocketTimeout(long time, TimeUnit unit) { socketTimeoutMillis = unit.toMillis(time); }

    public void setConnectionTimeout(long time, TimeUnit unit) { connectionTimeoutMillis = unit.toMillis(time); }

    public long getSocketTimeoutMillis() { return socketTimeoutMillis; }

    public long getConnectionTimeoutMillis() { return connectionTimeoutMillis; }
}
