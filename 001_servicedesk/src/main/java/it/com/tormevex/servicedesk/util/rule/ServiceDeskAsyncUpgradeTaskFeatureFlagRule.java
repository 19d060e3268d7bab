/*
 * Extends the testkit feature flag rule with a guard on globally enabled flags. The enable and
 * disable lists are joined once at construction. On each evaluation the global state of every
 * listed flag is recorded, the parent rule's statement runs, and the recorded map then drives
 * which flags get switched back on for the site.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Feature flag rule that, after the test, re-enables for the site every flag that was globally enabled before the
 * test but no longer is.
 */
@ParametersAreNonnullByDefault
public class ServiceDeskAsyncUpgradeTaskFeatureFlagRule extends FeatureFlagRule {

    private final Backdoor backdoor;
    private final Collection<FeatureFlag> allFeatureFlags;

    public ServiceDeskAsyncUpgradeTaskFeatureFlagRule(final Backdoor backdoor, final Collection<FeatureFlag> featureFlagsToEnable) {
        this(backdoor, featureFlagsToEnable, ImmutableList.of());
    }

    public ServiceDeskAsyncUpgradeTaskFeatureFlagRule(final Backdoor backdoor, final Collection<FeatureFlag> featureFlagsToEnable,
                                                      final Collection<FeatureFlag> featureFlagsToDisable) {
        super(backdoor, featureFlagsToEnable, featureFlagsToDisable);
        this.backdoor = backdoor;
        // One immutable copy of both lists, which Guava rejects if any flag is null. It drives the
        // snapshot taken on each evaluation.
        this.allFeatureFlags = ImmutableList.copyOf(Iterables.concat(featureFlagsToEnable,featureFlagsToDisable));
    }

    @Override
    public Statement apply(final Statement base, final Description description) {
        final Statement superStatement = super.apply(base, description);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Filled before superStatement runs, so it holds the state from ahead of anything
                // done inside it. A flag listed in both lists is stored once, since HashMap keys
                // are unique.
                final Map<FeatureFlag,Boolean> globalEnabledState = Maps.newHashMap();
                allFeatureFlags.forEach(
                        flag -> {
                            Boolean b = globalEnabledState.put(flag,backdoor.darkFeatures().isGlobalEnabled(flag));
                        }
                );
                try
                {
                    superStatement.evaluate();
                }
                finally
                {
                    globalEnabledState.forEach(
                            (flag,originalState) ->
                            {
                                // Flags that were off before are skipped, so this block never
                                // turns a flag off and never enables one that was already off at
                                // the start.
                                if (!originalState) return;
                                // enableForSite is called only when the flag is globally off now,
                                // so flags still on are left untouched.
                                if (!backdoor.darkFeatures().isGlobalEnabled(flag))
                                    backdoor.darkFeatures().enableForSite(flag);
                            }
                    );

                }

            }
        };
    }
}
