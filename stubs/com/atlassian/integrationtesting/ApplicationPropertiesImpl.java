// Stand-in for the outside library com.atlassian.integrationtesting: only the members this suite calls.
package com.atlassian.integrationtesting;

/** The properties of the application under test, given its base URL. */
public class ApplicationPropertiesImpl {
    private final String baseUrl;

    public ApplicationPropertiesImpl(String baseUrl) { this.baseUrl = baseUrl; }

    public String getBaseUrl() { return baseUrl; }
}
