// Product test framework (own code): JSON body of the backdoor's lingo resource.
package com.atlassian.servicedesk.internal.api.visiblefortesting.request;

import java.util.List;

/**
 * ignoreUnknown makes Jackson skip JSON properties with no matching field instead of failing when
 * it reads the body.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LingoRequest {
    /**
     * All fields start as null and are sent as whatever the setters were given.
     */
    private String category;
    private String logicalId;
    private String systemI18n;
    private Long projectId;
    /**
     * Each entry pairs a language tag with its content; the list is null until it is set.
     */
    private List<LingoTranslationRequest> translations;

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getLogicalId() { return logicalId; }
    public void setLogicalId(String logicalId) { this.logicalId = logicalId; }
    public String getSystemI18n() { return systemI18n; }
    public void setSystemI18n(String systemI18n) { this.systemI18n = systemI18n; }
    public Long getProjectId() { return projectId; }
    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public List<LingoTranslationRequest> getTranslations() { return translations; }
    public void setTranslations(List<LingoTranslationRequest> translations) { this.translations = translations; }
}
