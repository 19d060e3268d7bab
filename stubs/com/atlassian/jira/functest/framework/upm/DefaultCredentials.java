// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.upm;

import org.apache.http.auth.UsernamePasswordCredentials;

/** Credentials for the plugin manager's REST calls. */
public final class DefaultCredentials {
    private DefaultCredentials() {
    }

    public static UsernamePasswordCredentials getUsernamePasswordCredentials(String username, String password) {
        return new UsernamePasswordCredentials(username, password);
    }
}
