// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.Component;

/** Project components: rest/api/2/component/{id}. */
public class ComponentsControl extends RestApiClient<ComponentsControl> {
    public ComponentsControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    public Component get(String componentId) {
        return json(createResource().path("component").path(componentId)).get(Component.class);
    }
}
