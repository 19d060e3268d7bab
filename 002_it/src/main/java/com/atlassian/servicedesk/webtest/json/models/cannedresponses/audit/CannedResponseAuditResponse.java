// Product test framework (own code): one event of a canned response's audit log with the fields it changed.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

/**
 * One audit event read from JSON, with unknown properties ignored. Every field is a reference type
 * with no initial value, so any property the answer omits reads back as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseAuditResponse {
    /**
     * Typed Long rather than long, so a missing id reads as null instead of 0.
     */
    private Long cannedResponseId;
    private String cannedResponseAuditAction;
    private String eventInitiatorUser;
    /**
     * Holds the field changes this event made, each one a CannedResponseAuditDataResponse. It is
     * null, not an empty list, when the answer has no such array.
     */
    private List<CannedResponseAuditDataResponse> cannedResponseAuditData;

    public Long getCannedResponseId() { return cannedResponseId; }
    public String getCannedResponseAuditAction() { return cannedResponseAuditAction; }
    public String getEventInitiatorUser() { return eventInitiatorUser; }
    public List<CannedResponseAuditDataResponse> getCannedResponseAuditData() { return cannedResponseAuditData; }

    public void setCannedResponseId(Long cannedResponseId) { this.cannedResponseId = cannedResponseId; }
    public void setCannedResponseAuditAction(String cannedResponseAuditAction) { this.cannedResponseAuditAction = cannedResponseAuditAction; }
    public void setEventInitiatorUser(String eventInitiatorUser) { this.eventInitiatorUser = eventInitiatorUser; }
    public void setCannedResponseAuditData(List<CannedResponseAuditDataResponse> cannedResponseAuditData) { this.cannedResponseAuditData = cannedResponseAuditData; }
}
