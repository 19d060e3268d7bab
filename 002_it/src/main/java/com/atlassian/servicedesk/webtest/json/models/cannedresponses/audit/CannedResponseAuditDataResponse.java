// Product test framework (own code): one field change of a canned-response audit event.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties are ignored, so fields the audit answer adds beyond these three do not stop
 * it from being read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseAuditDataResponse {
    /**
     * Names the canned-response field this change touched. fromValue and toValue hold its text
     * before and after, and each stays null when the answer leaves it out, because no defaults are
     * set.
     */
    private String cannedResponseAuditDataField;
    private String fromValue;
    private String toValue;

    public String getCannedResponseAuditDataField() { return cannedResponseAuditDataField; }
    public String getFromValue() { return fromValue; }
    public String getToValue() { return toValue; }

    public void setCannedResponseAuditDataField(String cannedResponseAuditDataField) { this.cannedResponseAuditDataField = cannedResponseAuditDataField; }
    public void setFromValue(String fromValue) { this.fromValue = fromValue; }
    public void setToValue(String toValue) { this.toValue = toValue; }
}
