// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rpc;

/** Where a version of the wiki's JSON-RPC service lies below its base URL. */
public enum VersionedRpcBaseResolver {
    V2("rpc/json-rpc/confluenceservice-v2");

    private final String path;

    VersionedRpcBaseResolver(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
