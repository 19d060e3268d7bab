// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.request;

import java.util.List;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LingoProjLanguageRequest {
    private Long projectId;
    private List<String> languages;

    public Long getProjectId() { return projectId; }
    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public List<String> getLanguages() { return languages; }
    public void setLanguages(List<String> languages) { this.languages = languages; }
}
