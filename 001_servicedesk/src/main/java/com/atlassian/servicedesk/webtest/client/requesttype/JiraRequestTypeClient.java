// Product test framework (own code): the request types the issue create and edit screens offer.
package com.atlassian.servicedesk.webtest.client.requesttype;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

/**
 * Reads which request types the server offers for an issue. It returns parsed lists directly
 * rather than an Either.
 */
public class JiraRequestTypeClient extends RestClient {
    public JiraRequestTypeClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk/jira-request-types");
    }

    /**
     * Edit case, keyed only by the issue: issue 10001 gives "/issue/10001" under the root.
     */
    public JiraRequestTypeListResponse getRequestTypeListResponseOnEdit(long issueId) {
        return getJSONOKResult("/issue/" + issueId, JiraRequestTypeListResponse.class);
    }

    /**
     * Create case, keyed by project and issue type: project 10000 with issue type "3" gives
     * "/project/10000/issuetype/3".
     */
    public JiraRequestTypeListResponse getRequestTypeListResponseOnCreate(long projectId, String issueTypeId) {
        return getJSONOKResult("/project/" + projectId + "/issuetype/" + issueTypeId, JiraRequestTypeListResponse.class);
    }
}
