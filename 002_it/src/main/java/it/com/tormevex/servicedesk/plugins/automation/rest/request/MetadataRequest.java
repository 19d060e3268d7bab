// Own model: the settings of a rule set: run-as user, project and whether it is enabled.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MetadataRequest {
    private final RunAsUserContextConfigRequest userContext;
    private final ProjectContextRequest projectContext;
    private final boolean enabled;

    public MetadataRequest(RunAsUserContextConfigRequest userContext, ProjectContextRequest projectContext, boolean enabled) {
        this.userContext = userContext;
        this.projectContext = projectContext;
        this.enabled = enabled;
    }
}
