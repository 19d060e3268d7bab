/*
 * REST client for the edit-issue action endpoints of one project at a time. It reads the
 * configuration with a GET on the project path. It fetches a field's edit HTML by POSTing an
 * EditFieldValuesRequest to that path plus /field. Each call returns an Either that holds either
 * the raw ClientResponse or the decoded body.
 */
package it.com.tormevex.servicedesk.client.automation;

import com.atlassian.fugue.Either;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

public class EditIssueThenActionClient extends RestClient {

    private static final String REST_PATH = "/rest/servicedesk/automation/servicedeskmodules/1/then/edit-issue";

    public EditIssueThenActionClient(final JIRAEnvironmentData environmentData) {
        // The environment's URL is passed in its string form; the relative paths built below begin
        // with a slash.
        super(environmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, EditIssueConfigResponse> getConfiguration(final long projectId) {
        return getJSON(baseResourcePath(projectId), EditIssueConfigResponse.class);
    }

    public Either<ClientResponse, FieldEditHtmlResponse> getFieldEditHtml(final long projectId, final String fieldId) {
        // The value map is empty, so the body carries the field id with fieldValue serialized as
        // an empty object.
        EditFieldValuesRequest request = new EditFieldValuesRequest(fieldId, Collections.emptyMap());
        return postJSON(fieldEditHtmlPath(projectId), request, FieldEditHtmlResponse.class);
    }

    private static String baseResourcePath(final long projectId) {
        return "/" + projectId;
    }

    private static String fieldEditHtmlPath(final long projectId) {
        return baseResourcePath(projectId) + "/field";
    }

}
