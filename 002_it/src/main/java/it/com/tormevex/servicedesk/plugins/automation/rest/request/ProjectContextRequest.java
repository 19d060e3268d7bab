// Own model: the project a rule set runs in.
package it.com.tormevex.servicedesk.plugins.automation.rest.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ProjectContextRequest {
    private final long projectId;

    public ProjectContextRequest(long projectId) {
        this.projectId = projectId;
    }
}
