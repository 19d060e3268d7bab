// Product test framework (own code): a customer request as the service desk REST API answers it.
package com.atlassian.servicedesk.test.client.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerRequestDTO {
    private Long issueId;
    private String issueKey;
    private Long requestTypeId;

    public Long getIssueId() { return issueId; }
    public String getIssueKey() { return issueKey; }
    public Long getRequestTypeId() { return requestTypeId; }

    public void setIssueId(Long issueId) { this.issueId = issueId; }
    public void setIssueKey(String issueKey) { this.issueKey = issueKey; }
    public void setRequestTypeId(Long requestTypeId) { this.requestTypeId = requestTypeId; }
}
