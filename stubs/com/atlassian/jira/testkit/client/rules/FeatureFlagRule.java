// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.rules;

import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import org.junit.rules.ExternalResource;

import java.util.Collections;
import java.util.Set;

/** Switches the given flags on (and off) for the site around a test, and resets them afterwards. */
public class FeatureFlagRule extends ExternalResource {
    private final Backdoor backdoor;
    private final Set<FeatureFlag> enabled;
    private final Set<FeatureFlag> disabled;

    public FeatureFlagRule(Backdoor backdoor, Set<FeatureFlag> enabled) {
        this(backdoor, enabled, Collections.emptySet());
    }

    public FeatureFlagRule(Backdoor backdoor, Set<FeatureFlag> enabled, Set<FeatureFlag> disabled) {
        this.backdoor = backdoor;
        this.enabled = enabled;
        this.disabled = disabled;
    }

    @Override
    protected void before() {
        enabled.forEach(backdoor.darkFeatures()::enableForSite);
        disabled.forEach(backdoor.darkFeatures()::disableForSite);
    }

    @Override
    protected void after() {
        enabled.forEach(backdoor.darkFeatures()::resetForSite);
        disabled.forEach(backdoor.darkFeatures()::resetForSite);
    }
}
