/*
 * Jackson model pairing an issue type id with a list of status mappings. Both calls of
 * WorkflowRequestTypeClient return it.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class WorkflowStatusesResponse {
    @JsonProperty
    private Long issueTypeId;
    @JsonProperty
    private List<RequestStatusMapping> statuses;

    public List<RequestStatusMapping> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<RequestStatusMapping> statuses) {
        this.statuses = statuses;
    }

    public Long getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(Long issueTypeId) {
        this.issueTypeId = issueTypeId;
    }
}
