// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

/** The wiki's REST API at {base}/rest/api. */
public class ConfluenceRestClient {
    private final ConfluenceInjectedBaseUrlSelector baseUrlSelector;
    private final Client client;

    public ConfluenceRestClient(ConfluenceInjectedBaseUrlSelector baseUrlSelector, Client client) {
        this.baseUrlSelector = baseUrlSelector;
        this.client = client;
    }

    /** A session as the wiki's administrator (admin/admin). */
    public ConfluenceRestSession getAdminSession() {
        WebResource api = client.resource(baseUrlSelector.getBaseUrl()).path("rest/api");
        api.addFilter(new HTTPBasicAuthFilter("admin", "admin"));
        return new ConfluenceRestSession(api);
    }
}
