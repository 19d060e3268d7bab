// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.rule;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import org.junit.rules.ExternalResource;

import java.util.function.Supplier;

/** After each test, asks the server whether its caches agree with the database, and fails if not. */
public class CheckCachesRule extends ExternalResource {
    private final Supplier<? extends Backdoor> backdoor;

    public CheckCachesRule(Supplier<? extends Backdoor> backdoor) {
        this.backdoor = backdoor;
    }

    @Override
    protected void after() {
        String problems = backdoor.get().cacheCheck().check();
        if (!problems.trim().isEmpty()) {
            throw new AssertionError("Server caches out of step: " + problems);
        }
    }
}
