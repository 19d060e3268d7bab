// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** JVM system properties of the server: {backdoor}/systemproperty/{name}. */
public class SystemPropertiesControl extends BackdoorControl<SystemPropertiesControl> {
    public SystemPropertiesControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public SystemPropertiesControl setProperty(String name, String value) {
        createResource().path("systemproperty").path(name).queryParam("value", value).post();
        return this;
    }

    public SystemPropertiesControl unsetProperty(String name) {
        createResource().path("systemproperty").path(name).delete();
        return this;
    }

    public String getProperty(String name) {
        return get(createResource().path("systemproperty").path(name));
    }
}
