// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.WebResource;

/** A client of the server's test backdoor at {base}/rest/backdoor/1. */
public abstract class BackdoorControl<T extends BackdoorControl<T>> extends RestApiClient<T> {
    protected final String rootPath;

    protected BackdoorControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
        this.rootPath = environmentData.getBaseUrl().toExternalForm();
    }

    @Override
    protected WebResource createResource() {
        return resourceRoot(rootPath).path("rest").path("backdoor").path("1");
    }

    protected String get(WebResource resource) {
        return resource.get(String.class);
    }
}
