// Product test framework (own code): a service desk as the internal service desk resource lists it.
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Unknown properties are ignored, so only the id, the project id and the project name are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalServiceDeskDTO {
    private Long id;
    private Long projectId;
    private String projectName;

    /**
     * Returns a fresh instance of this class itself, not a separate builder; each setter changes
     * it and returns it, and build returns the same object, so a built value can still be changed
     * afterwards.
     */
    public static InternalServiceDeskDTO builder() {
        return new InternalServiceDeskDTO();
    }

    public InternalServiceDeskDTO build() {
        return this;
    }

    public Long getId() { return id; }
    public Long getProjectId() { return projectId; }
    public String getProjectName() { return projectName; }

    public InternalServiceDeskDTO setId(Long id) { this.id = id; return this; }
    public InternalServiceDeskDTO setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public InternalServiceDeskDTO setProjectName(String projectName) { this.projectName = projectName; return this; }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when all three fields are equal, with null matching null;
        // hashCode uses the same three fields, so equal instances hash alike in sets and maps.
        return other instanceof InternalServiceDeskDTO
                && Objects.equals(id, ((InternalServiceDeskDTO) other).id)
                && Objects.equals(projectId, ((InternalServiceDeskDTO) other).projectId)
                && Objects.equals(projectName, ((InternalServiceDeskDTO) other).projectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, projectId, projectName);
    }
}
