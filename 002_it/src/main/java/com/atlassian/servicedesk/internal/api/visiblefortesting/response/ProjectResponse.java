// Product test framework (own code): a project the backdoor's test data setup created, with its service desk and types.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of the answer with no matching field are skipped when it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResponse {
    /**
     * The ids are boxed and stay null when the answer omits them.
     */
    private Long projectId;
    private String projectKey;
    private String projectName;
    private Long serviceDeskId;
    private Long portalId;
    private String portalKey;
    private Long permissionSchemeId;
    /**
     * The three lists start empty, so lookups on a response without them throw
     * IllegalArgumentException rather than NullPointerException. A JSON null set through a setter
     * makes them null.
     */
    private List<IssueTypeResponse> issueTypeResponses = new ArrayList<>();
    private List<RequestTypeResponse> requestTypeResponses = new ArrayList<>();
    private List<ScreenResponse> screenResponses = new ArrayList<>();

    public Long getProjectId() { return projectId; }
    public String getProjectKey() { return projectKey; }
    public String getProjectName() { return projectName; }
    public Long getServiceDeskId() { return serviceDeskId; }
    public Long getPortalId() { return portalId; }
    public String getPortalKey() { return portalKey; }
    public Long getPermissionSchemeId() { return permissionSchemeId; }
    public List<IssueTypeResponse> getIssueTypeResponses() { return issueTypeResponses; }
    public List<RequestTypeResponse> getRequestTypeResponses() { return requestTypeResponses; }
    public List<ScreenResponse> getScreenResponses() { return screenResponses; }

    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
    public void setServiceDeskId(Long serviceDeskId) { this.serviceDeskId = serviceDeskId; }
    public void setPortalId(Long portalId) { this.portalId = portalId; }
    public void setPortalKey(String portalKey) { this.portalKey = portalKey; }
    public void setPermissionSchemeId(Long permissionSchemeId) { this.permissionSchemeId = permissionSchemeId; }
    public void setIssueTypeResponses(List<IssueTypeResponse> issueTypeResponses) { this.issueTypeResponses = issueTypeResponses; }
    public void setRequestTypeResponses(List<RequestTypeResponse> requestTypeResponses) { this.requestTypeResponses = requestTypeResponses; }
    public void setScreenResponses(List<ScreenResponse> screenResponses) { this.screenResponses = screenResponses; }

    /**
     * The match is exact and case-sensitive, and the first one wins. If none matches, it throws
     * IllegalArgumentException, for example "No request type 'Get IT help' in project SD". A
     * listed request type with a null name throws NullPointerException if the search reaches it.
     */
    public RequestTypeResponse requestType(String name) {
        return requestTypeResponses.stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No request type '" + name + "' in project " + projectKey));
    }

    public IssueTypeResponse issueType(String name) {
        // Unlike requestType, the match ignores case, so "task" finds "Task". A null argument
        // matches nothing and leads to IllegalArgumentException.
        return issueTypeResponses.stream()
                .filter(issueType -> issueType.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No issue type '" + name + "' in project " + projectKey));
    }
}
