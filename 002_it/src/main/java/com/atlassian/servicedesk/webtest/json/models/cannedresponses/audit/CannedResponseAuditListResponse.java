// Product test framework (own code): the audit log of a canned response, oldest event first.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseAuditListResponse {
    private List<CannedResponseAuditResponse> log;

    public List<CannedResponseAuditResponse> getLog() { return log; }
    public void setLog(List<CannedResponseAuditResponse> log) { this.log = log; }
}
