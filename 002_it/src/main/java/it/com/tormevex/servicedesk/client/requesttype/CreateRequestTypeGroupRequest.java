/*
 * Request body for creating a request type group, naming the group and identifying the project by
 * both id and key. All three fields are annotated for JSON. The constructor is package-private, so
 * only code in this package can create one.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateRequestTypeGroupRequest {

    @JsonProperty
    private String name;
    @JsonProperty
    private final long projectId;
    @JsonProperty
    private final String projectKey;

    CreateRequestTypeGroupRequest(String name, long projectId, String projectKey) {
        this.name = name;
        this.projectId = projectId;
        this.projectKey = projectKey;
    }

    public String getName() {
        return name;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
