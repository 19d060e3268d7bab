// Product test framework (own code): a customer request as the service desk REST API answers it.
package com.atlassian.servicedesk.test.client.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerRequestDTO {
    private Long issueId;
    private String issueKey;

    public Long getIssueId() { return issueId; }
    public String getIssueKey() { return issueKey; }

    public void setIssueId(Long issueId) { this.issueId = issueId; }
    public void setIssueKey(String issueKey) { this.issueKey = issueKey; }
}
