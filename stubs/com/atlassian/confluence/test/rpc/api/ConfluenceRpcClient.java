// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.test.ConfluenceInjectedBaseUrlSelector;
import com.atlassian.confluence.test.rest.ConfluenceJacksonClientBuilder;
import com.atlassian.confluence.test.rpc.VersionedRpcBaseResolver;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

/** The wiki's JSON-RPC service: each method is POSTed to {base}/{rpc path}/{method} with its arguments as a JSON array. */
public class ConfluenceRpcClient {
    private final ConfluenceInjectedBaseUrlSelector baseUrlSelector;
    private final VersionedRpcBaseResolver rpcBaseResolver;

    public ConfluenceRpcClient(ConfluenceInjectedBaseUrlSelector baseUrlSelector, VersionedRpcBaseResolver rpcBaseResolver) {
        this.baseUrlSelector = baseUrlSelector;
        this.rpcBaseResolver = rpcBaseResolver;
    }

    /** A fresh session as the wiki's administrator (admin/admin). */
    public ConfluenceRpcSession getAdminSession() {
        WebResource rpc = ConfluenceJacksonClientBuilder.newClient().resource(baseUrlSelector.getBaseUrl()).path(rpcBaseResolver.getPath());
        rpc.addFilter(new HTTPBasicAuthFilter("admin", "admin"));
        return new ConfluenceRpcSession(rpc);
    }
}
