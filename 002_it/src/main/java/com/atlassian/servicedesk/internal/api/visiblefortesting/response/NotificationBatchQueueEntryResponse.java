// Product test framework (own code): one unsent entry of the backdoor's notification batch queue.
package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Date;

/**
 * One queue entry as answered. Unlike the request, it carries issueId and eventTime instead of
 * usernames and an issue key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationBatchQueueEntryResponse {
    private String context;
    private Long projectId;
    /**
     * A boxed Long, so it is null when the answer omits it.
     */
    private Long issueId;
    /**
     * The mapper's date settings decide how this is parsed. The getter returns the same Date
     * object, so changing it changes this response.
     */
    private Date eventTime;
    private String htmlContent;
    private String textContent;

    public String getContext() { return context; }
    public Long getProjectId() { return projectId; }
    public Long getIssueId() { return issueId; }
    public Date getEventTime() { return eventTime; }
    public String getHtmlContent() { return htmlContent; }
    public String getTextContent() { return textContent; }

    public void setContext(String context) { this.context = context; }
    public void setProjectId(Long projectId) { this.projectId = projectId; }
    public void setIssueId(Long issueId) { this.issueId = issueId; }
    public void setEventTime(Date eventTime) { this.eventTime = eventTime; }
    public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }
    public void setTextContent(String textContent) { this.textContent = textContent; }
}
