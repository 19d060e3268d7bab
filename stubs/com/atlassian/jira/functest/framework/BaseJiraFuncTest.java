// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;

/** Base of functional tests: a backdoor to the server named by the local test settings. */
public abstract class BaseJiraFuncTest {
    protected LocalTestEnvironmentData environmentData = new LocalTestEnvironmentData();
    protected Backdoor backdoor = new Backdoor(environmentData);
}
