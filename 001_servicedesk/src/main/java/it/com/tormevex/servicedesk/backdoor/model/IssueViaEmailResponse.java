// Own model: the issue the incoming email backdoor created or commented on.
package it.com.tormevex.servicedesk.backdoor.model;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class IssueViaEmailResponse {
    private Long issueId;
    private String issueKey;

    public Long getIssueId() { return issueId; }
    public void setIssueId(Long issueId) { this.issueId = issueId; }
    public String getIssueKey() { return issueKey; }
    public void setIssueKey(String issueKey) { this.issueKey = issueKey; }
}
