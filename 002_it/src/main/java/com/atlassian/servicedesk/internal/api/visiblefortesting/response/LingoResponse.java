// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import java.util.List;

/**
 * Properties of the answer with no matching field are skipped when it is read.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LingoResponse {
    private String category;
    private Long projectId;
    /**
     * Comparing two such lists with equals goes element by element, in order, through
     * LingoTranslationResponse.equals on content, locale and language.
     */
    private List<LingoTranslationResponse> translations;

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public Long getProjectId() { return projectId; }
    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public List<LingoTranslationResponse> getTranslations() { return translations; }
    public void setTranslations(List<LingoTranslationResponse> translations) { this.translations = translations; }
}
