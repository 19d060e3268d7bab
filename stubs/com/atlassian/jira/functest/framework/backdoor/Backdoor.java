// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

/** The functional-test backdoor: the test-kit controls, plus access to the test-kit backdoor itself. */
public class Backdoor extends com.atlassian.jira.testkit.client.Backdoor {
    public Backdoor(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public com.atlassian.jira.testkit.client.Backdoor getTestkit() {
        return this;
    }
}
