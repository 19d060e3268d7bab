// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Search index: {backdoor}/indexing. */
public class IndexingControl extends BackdoorControl<IndexingControl> {
    public IndexingControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** Starts a foreground reindex of everything and waits for the server to answer. */
    public void reindexAll() {
        createResource().path("indexing").path("reindexAll").post();
    }
}
