// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

/** Cache consistency: {backdoor}/cacheCheck gives the caches out of step, empty when none. */
public class CacheCheckControl extends BackdoorControl<CacheCheckControl> {
    public CacheCheckControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public String check() {
        return get(createResource().path("cacheCheck"));
    }
}
