// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Plugins and their modules: {backdoor}/plugins. */
public class PluginsControl extends BackdoorControl<PluginsControl> {
    public PluginsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private void state(String kind, String key, boolean enabled) {
        createResource().path("plugins").path(kind).path(key).path(enabled ? "enable" : "disable").put();
    }

    public void enablePlugin(String pluginKey) {
        state("plugin", pluginKey, true);
    }

    public void disablePlugin(String pluginKey) {
        state("plugin", pluginKey, false);
    }

    public void enablePluginModule(String moduleKey) {
        state("module", moduleKey, true);
    }

    public void disablePluginModule(String moduleKey) {
        state("module", moduleKey, false);
    }
}
