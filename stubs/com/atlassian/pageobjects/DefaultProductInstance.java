// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects;

import java.net.URI;

public class DefaultProductInstance implements ProductInstance {
    private final String baseUrl;
    private final String instanceId;

    public DefaultProductInstance(String baseUrl, String instanceId) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.instanceId = instanceId;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getContextPath() {
        // Derived here from the base URL's path; the public class returns the context path given
        // to its constructor.
        String path = URI.create(baseUrl).getPath();
        return path == null ? "" : path;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }
}
