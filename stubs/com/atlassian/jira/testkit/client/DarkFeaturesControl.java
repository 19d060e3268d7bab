// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.sun.jersey.api.client.WebResource;

/** Site and global dark features: {backdoor}/darkFeatures/{site|global}/{key}; PUT enables, DELETE disables. */
public class DarkFeaturesControl extends BackdoorControl<DarkFeaturesControl> {
    public DarkFeaturesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource feature(String scope, String feature) {
        return createResource().path("darkFeatures").path(scope).path(feature);
    }

    public void enableForSite(String feature) {
        feature("site", feature).put();
    }

    public void disableForSite(String feature) {
        feature("site", feature).delete();
    }

    public boolean isGlobalEnabled(String feature) {
        return Boolean.parseBoolean(get(feature("global", feature)).trim());
    }

    /** Whether the flag's enabled dark feature is set globally. */
    public boolean isGlobalEnabled(FeatureFlag flag) {
        return isGlobalEnabled(flag.enabledFeatureKey());
    }

    public void enableForSite(FeatureFlag flag) {
        disableForSite(flag.disabledFeatureKey());
        enableForSite(flag.enabledFeatureKey());
    }

    public void disableForSite(FeatureFlag flag) {
        disableForSite(flag.enabledFeatureKey());
        enableForSite(flag.disabledFeatureKey());
    }

    /** Back to the flag's default: neither of its two dark features set. */
    public void resetForSite(FeatureFlag flag) {
        disableForSite(flag.enabledFeatureKey());
        disableForSite(flag.disabledFeatureKey());
    }
}
