// Product test framework (own code): admin client deleting canned-response audit and usage data older than some days.
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;

/**
 * Three data kinds, "audit", "usage" and "all", share one path pattern built by cleanupUrl. Each
 * kind has a form that routes through ok and a form that reads an error collection.
 */
public class CannedResponseCleanupResourceClient extends RestClient {
    public CannedResponseCleanupResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1/admin/cleanup");
    }

    /**
     * "usage" with 30 gives "usage?olderThanDays=30". The number is not checked here, so zero or
     * negative days reach the server as given.
     */
    private static String cleanupUrl(String what, int olderThanDays) {
        return what + "?olderThanDays=" + olderThanDays;
    }

    /**
     * Routes to the private delete with the "audit" kind.
     */
    public void deleteAuditDataOnly(int olderThanDays) {
        delete("audit", olderThanDays);
    }

    public void deleteUsageDataOnly(int olderThanDays) {
        delete("usage", olderThanDays);
    }

    /**
     * The "all" kind covers audit and usage data in one request.
     */
    public void deleteAllAuditDataAndUsages(int olderThanDays) {
        delete("all", olderThanDays);
    }

    /**
     * For tests that expect a refusal. It returns the parsed error body for the expected status.
     */
    public ErrorCollectionResponse deleteAuditDataOnlyExpectingError(int olderThanDays, int expectedStatus) {
        return deleteExpectingError("audit", olderThanDays, expectedStatus);
    }

    public ErrorCollectionResponse deleteUsageDataOnlyExpectingError(int olderThanDays, int expectedStatus) {
        return deleteExpectingError("usage", olderThanDays, expectedStatus);
    }

    public ErrorCollectionResponse deleteAllAuditDataAndUsagesExpectingError(int olderThanDays, int expectedStatus) {
        return deleteExpectingError("all", olderThanDays, expectedStatus);
    }

    /**
     * The same url string is used for the request and handed to ok with its result. Nothing is
     * returned to the caller.
     */
    private void delete(String what, int olderThanDays) {
        String url = cleanupUrl(what, olderThanDays);
        ok(url, deleteWithNoContentNoResponse(url));
    }

    /**
     * Builds the same url as delete, so a refused call and an accepted call with equal arguments
     * hit the same resource.
     */
    private ErrorCollectionResponse deleteExpectingError(String what, int olderThanDays, int expectedStatus) {
        String url = cleanupUrl(what, olderThanDays);
        return deleteJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }
}
