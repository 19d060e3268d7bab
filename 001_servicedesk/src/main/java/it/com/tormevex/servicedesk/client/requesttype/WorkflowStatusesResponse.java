/*
 * Holds the JSON result of the workflow calls: an issue type id and the list of request status
 * mappings.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class WorkflowStatusesResponse {
    /**
     * This is a boxed Long, so it stays null when the JSON carries no issueTypeId.
     */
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

    public void setIssueTypeId(final Long issueTypeId) {
        this.issueTypeId = issueTypeId;
    }
}
