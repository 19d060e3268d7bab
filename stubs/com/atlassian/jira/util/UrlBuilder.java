// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.util;

/** Adds encoded query parameters to a URL. */
public final class UrlBuilder {
    private final StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String base) {
        this.url = new StringBuilder(base);
        this.hasQuery = base.contains("?");
    }

    public UrlBuilder addParameter(String name, Object value) {
        url.append(hasQuery ? '&' : '?').append(JiraUrlCodec.encode(name, true)).append('=')
                .append(JiraUrlCodec.encode(String.valueOf(value), true));
        hasQuery = true;
        return this;
    }

    public String asUrlString() {
        return url.toString();
    }
}
