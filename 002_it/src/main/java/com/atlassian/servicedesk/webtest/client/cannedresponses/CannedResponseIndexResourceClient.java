// Product test framework (own code): admin client rebuilding or optimizing the canned-response search index.
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseAdminOptimizeRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseAdminReindexAllRequest;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;

/**
 * Two admin actions, reindex and optimize, each have a form whose result goes through ok and a
 * form that reads an error collection for an expected status.
 */
public class CannedResponseIndexResourceClient extends RestClient {
    public CannedResponseIndexResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1/admin/index");
    }

    /**
     * The relative path "reindex" is given both to postJSONNoResponse and to ok, so ok receives
     * the path that was posted to.
     */
    public void invokeReindexAll(CannedResponseAdminReindexAllRequest request) {
        ok("reindex", postJSONNoResponse("reindex", request));
    }

    /**
     * Posts the same request to the same path as invokeReindexAll, but reads the answer as an
     * error collection.
     */
    public ErrorCollectionResponse invokeReindexAllExpectingError(CannedResponseAdminReindexAllRequest request, int expectedStatus) {
        return postJSONErrorResult("reindex", request, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * Follows the same pattern as invokeReindexAll, using the optimize path and request type.
     */
    public void invokeOptimize(CannedResponseAdminOptimizeRequest request) {
        ok("optimize", postJSONNoResponse("optimize", request));
    }

    /**
     * Error form of invokeOptimize, with the answer parsed as an error collection for the expected
     * status.
     */
    public ErrorCollectionResponse invokeOptimizeExpectingError(CannedResponseAdminOptimizeRequest request, int expectedStatus) {
        return postJSONErrorResult("optimize", request, expectedStatus, ErrorCollectionResponse.class);
    }
}
