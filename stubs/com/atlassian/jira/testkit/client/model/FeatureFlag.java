// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.model;

import java.util.Objects;

/** A feature flag, switched on or off through its two site dark features {key}.enabled and {key}.disabled. */
public final class FeatureFlag {
    private final String featureKey;

    private FeatureFlag(String featureKey) {
        this.featureKey = featureKey;
    }

    public static FeatureFlag featureFlag(String featureKey) {
        return new FeatureFlag(featureKey);
    }

    public String featureKey() {
        return featureKey;
    }

    public String enabledFeatureKey() {
        return featureKey + ".enabled";
    }

    public String disabledFeatureKey() {
        return featureKey + ".disabled";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlag && Objects.equals(featureKey, ((FeatureFlag) o).featureKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(featureKey);
    }

    @Override
    public String toString() {
        return featureKey;
    }
}
