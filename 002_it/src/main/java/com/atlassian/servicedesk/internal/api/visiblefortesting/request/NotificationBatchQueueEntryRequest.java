// Product test framework (own code): one entry for the backdoor's notification batch queue.
package com.atlassian.servicedesk.internal.api.visiblefortesting.request;

/**
 * All fields are final and set once in the constructor; the getters expose them for serialization.
 * The class has no setters and no no-argument constructor.
 */
public class NotificationBatchQueueEntryRequest {
    private final String recipientUsername;
    private final String authorUsername;
    /**
     * A boxed Long, so it may be null.
     */
    private final Long projectId;
    private final String issueKey;
    private final String htmlContent;
    private final String textContent;
    private final String context;

    /**
     * The first two parameters are both String usernames, recipient before author, so swapping
     * them still compiles.
     */
    public NotificationBatchQueueEntryRequest(String recipientUsername, String authorUsername, Long projectId, String issueKey,
                                              String htmlContent, String textContent, String context) {
        this.recipientUsername = recipientUsername;
        this.authorUsername = authorUsername;
        this.projectId = projectId;
        this.issueKey = issueKey;
        this.htmlContent = htmlContent;
        this.textContent = textContent;
        this.context = context;
    }

    public String getRecipientUsername() { return recipientUsername; }
    public String getAuthorUsername() { return authorUsername; }
    public Long getProjectId() { return projectId; }
    public String getIssueKey() { return issueKey; }
    public String getHtmlContent() { return htmlContent; }
    public String getTextContent() { return textContent; }
    public String getContext() { return context; }
}
