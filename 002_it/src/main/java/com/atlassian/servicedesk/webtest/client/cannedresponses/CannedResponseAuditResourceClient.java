// Product test framework (own code): client reading the audit log of a canned response.
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.audit.CannedResponseAuditListResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;

/**
 * The canned response id forms the whole relative path below the audit root.
 */
public class CannedResponseAuditResourceClient extends RestClient {
    public CannedResponseAuditResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1/audit");
    }

    /**
     * For id 7 the path is "7". The parsed audit list is returned through getJSONOKResult.
     */
    public CannedResponseAuditListResponse getAuditLog(long cannedResponseId) {
        return getJSONOKResult(Long.toString(cannedResponseId), CannedResponseAuditListResponse.class);
    }

    /**
     * Uses the same path as getAuditLog but reads the answer as an error collection for the status
     * the caller expects.
     */
    public ErrorCollectionResponse getAuditLogExpectingError(long cannedResponseId, int expectedStatus) {
        String url = Long.toString(cannedResponseId);
        return getJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }
}
