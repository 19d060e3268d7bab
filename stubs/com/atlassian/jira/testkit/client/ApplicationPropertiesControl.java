// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.WebResource;

/** Application properties: {backdoor}/applicationProperties/{option|string}/{key}. */
public class ApplicationPropertiesControl extends BackdoorControl<ApplicationPropertiesControl> {
    public ApplicationPropertiesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource property(String kind, String key) {
        return createResource().path("applicationProperties").path(kind).path(key);
    }

    public boolean getOption(String key) {
        return Boolean.parseBoolean(get(property("option", key)).trim());
    }

    public ApplicationPropertiesControl setOption(String key, boolean value) {
        property("option", key).queryParam("value", String.valueOf(value)).post();
        return this;
    }

    public String getString(String key) {
        return get(property("string", key));
    }

    public ApplicationPropertiesControl setString(String key, String value) {
        property("string", key).queryParam("value", value).post();
        return this;
    }
}
