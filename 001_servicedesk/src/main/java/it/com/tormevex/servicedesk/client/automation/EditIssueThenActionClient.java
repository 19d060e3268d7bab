/*
 * Calls the edit-issue automation action's REST resource for a project. Both calls return an
 * Either whose left holds the ClientResponse and right the parsed body. For project 10000 the
 * config path is "/10000" and the field path "/10000/field", both relative to REST_PATH.
 */
package it.com.tormevex.servicedesk.client.automation;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import java.util.Collections;

public class EditIssueThenActionClient extends RestClient {
    private static final String REST_PATH = "/rest/servicedesk/automation/servicedeskmodules/1/then/edit-issue";

    public EditIssueThenActionClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, EditIssueConfigResponse> getConfiguration(long projectId) {
        return getJSON(baseResourcePath(projectId), EditIssueConfigResponse.class);
    }

    public Either<ClientResponse, FieldEditHtmlResponse> getFieldEditHtml(long projectId, String fieldId) {
        // An empty value map is sent, so only the field id drives the returned edit HTML.
        EditFieldValuesRequest request = new EditFieldValuesRequest(fieldId, Collections.emptyMap());
        return postJSON(fieldEditHtmlPath(projectId), request, FieldEditHtmlResponse.class);
    }

    private static String baseResourcePath(long projectId) {
        return "/" + projectId;
    }

    private static String fieldEditHtmlPath(long projectId) {
        return baseResourcePath(projectId) + "/field";
    }
}
