// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import java.net.URL;

/** Where the server under test lives. */
public interface JIRAEnvironmentData {
    URL getBaseUrl();
}
