// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test;

/** The wiki's base URL, given by the caller. */
public class ConfluenceInjectedBaseUrlSelector {
    private final String baseUrl;

    public ConfluenceInjectedBaseUrlSelector(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
