/*
 * Adapts the testkit FeatureFlagRule so it can be built from a ServiceDeskBackdoor and plain flag
 * names. Each name is turned into a FeatureFlag, and the backdoor's testkit is passed to the
 * parent rule.
 */
package it.com.tormevex.servicedesk.util.rule;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import java.util.Collection;
import java.util.stream.Collectors;

@Deprecated
public class ServiceDeskFeatureFlagRule extends FeatureFlagRule {

    public ServiceDeskFeatureFlagRule(ServiceDeskBackdoor backdoor, Collection<String> featureFlagsToEnable) {
        // With only the flags to enable, an empty immutable list is passed as the flags to
        // disable.
        this(backdoor, featureFlagsToEnable, ImmutableList.of());
    }

    public ServiceDeskFeatureFlagRule(ServiceDeskBackdoor backdoor, Collection<String> featureFlagsToEnable, Collection<String> featureFlagsToDisable) {
        super(backdoor.getTestkit(), convertStringToFeatureFlags(featureFlagsToEnable), convertStringToFeatureFlags(featureFlagsToDisable));
    }

    private static Collection<FeatureFlag> convertStringToFeatureFlags(Collection<String> stringFeatures) {
        // Order is kept, and a null collection throws NullPointerException at stream().
        return stringFeatures.stream().map(FeatureFlag::featureFlag).collect(Collectors.toList());
    }
}
