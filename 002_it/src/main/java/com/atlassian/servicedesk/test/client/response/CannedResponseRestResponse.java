// Product test framework (own code): a canned response (template) as the canned-response REST resources answer it.
package com.atlassian.servicedesk.test.client.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped, so properties without a field here don't make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseRestResponse {
    private Long id;
    private String title;
    /**
     * A primitive, so it reads false when the response omits it, while the Long and String fields
     * stay null.
     */
    private boolean enabled;
    /**
     * The nested object holding the template's text and its HTML.
     */
    private CannedResponseTemplateContentRestResponse content;
    private Long lastUpdatedDate;
    private String lastUpdatedUser;
    private String createdUser;
    private Long totalUsageCount;

    /**
     * Jackson fills the object through the setters below, and tests read it back through these
     * getters.
     */
    public Long getId() { return id; }
    public String getTitle() { return title; }
    public boolean isEnabled() { return enabled; }
    public CannedResponseTemplateContentRestResponse getContent() { return content; }
    public Long getLastUpdatedDate() { return lastUpdatedDate; }
    public String getLastUpdatedUser() { return lastUpdatedUser; }
    public String getCreatedUser() { return createdUser; }
    public Long getTotalUsageCount() { return totalUsageCount; }

    public void setId(Long id) { this.id = id; }
    public void setTitle(String title) { this.title = title; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setContent(CannedResponseTemplateContentRestResponse content) { this.content = content; }
    public void setLastUpdatedDate(Long lastUpdatedDate) { this.lastUpdatedDate = lastUpdatedDate; }
    public void setLastUpdatedUser(String lastUpdatedUser) { this.lastUpdatedUser = lastUpdatedUser; }
    public void setCreatedUser(String createdUser) { this.createdUser = createdUser; }
    public void setTotalUsageCount(Long totalUsageCount) { this.totalUsageCount = totalUsageCount; }

    /** The text of a canned response, with its rendered HTML where the resource renders it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CannedResponseTemplateContentRestResponse {
        /**
         * Left null when the response omits the property, as html is when the resource sends only
         * text.
         */
        private String text;
        private String html;

        public String getText() { return text; }
        public String getHtml() { return html; }

        public void setText(String text) { this.text = text; }
        public void setHtml(String html) { this.html = html; }
    }
}
