// Product test framework (own code): client of a project's canned responses (create, read, update, delete).
package com.atlassian.servicedesk.webtest.client.cannedresponses;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseCreateRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseUpdateRequest;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import javax.ws.rs.core.MediaType;

/**
 * Paths come from templatesUrl for the collection and from templateUrl for one canned response.
 * Most operations have a parsed form, an error-collection form and a raw ClientResponse form.
 */
public class CannedResponsesTemplateResourceClient extends RestClient {
    /**
     * Shared by the raw-request methods as both the accept type and the content type.
     */
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    public CannedResponsesTemplateResourceClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/cannedresponses/1");
    }

    private static String templatesUrl(String projectKey) {
        return projectKey + "/templates";
    }

    /**
     * Project "SD" with id 12 gives "SD/templates/12".
     */
    private static String templateUrl(String projectKey, long id) {
        return templatesUrl(projectKey) + "/" + id;
    }

    /**
     * Posts to the collection path, and the created canned response comes back parsed.
     */
    public CannedResponseRestResponse createTemplate(String projectKey, CannedResponseCreateRequest request) {
        return postJSONOKResult(templatesUrl(projectKey), request, CannedResponseRestResponse.class);
    }

    public ErrorCollectionResponse createTemplateExpectingError(String projectKey, CannedResponseCreateRequest request, int expectedStatus) {
        String url = templatesUrl(projectKey);
        return postJSONErrorResult(url, request, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * Posts the request object itself and leaves its serialization to the Jersey client, whereas
     * the raw update form serializes first with getJsonValue.
     */
    public ClientResponse createTemplateExpectingErrorClientResponse(String projectKey, CannedResponseCreateRequest request) {
        return noRedirectResource(templatesUrl(projectKey)).accept(JSON).type(JSON).post(ClientResponse.class, request);
    }

    /**
     * GETs the single-template path for the given id.
     */
    public CannedResponseRestResponse getTemplateById(String projectKey, long id) {
        return getJSONOKResult(templateUrl(projectKey, id), CannedResponseRestResponse.class);
    }

    public ErrorCollectionResponse getTemplateByIdExpectingError(String projectKey, long id, int expectedStatus) {
        String url = templateUrl(projectKey, id);
        return getJSONErrorResult(url, expectedStatus, ErrorCollectionResponse.class);
    }

    /**
     * The putJSON result goes through ok with the url, and whatever ok returns is the method's
     * result.
     */
    public CannedResponseRestResponse updateTemplate(String projectKey, CannedResponseUpdateRequest request, long id) {
        String url = templateUrl(projectKey, id);
        return ok(url, putJSON(url, request, CannedResponseRestResponse.class));
    }

    /**
     * Sends the same path and body as updateTemplate, and parses the answer as an error
     * collection.
     */
    public ErrorCollectionResponse updateTemplateExpectingError(String projectKey, CannedResponseUpdateRequest request, long id, int expectedStatus) {
        return putJSONErrorResult(templateUrl(projectKey, id), request, expectedStatus, ErrorCollectionResponse.class);
    }

    public ClientResponse updateTemplateExpectingErrorClientResponse(String projectKey, CannedResponseUpdateRequest request, long id) {
        // Converts the id to a string and delegates, so the raw PUT is built in one place only.
        return updateTemplateExpectingErrorClientResponse(projectKey, request, Long.toString(id));
    }

    /** The id goes into the path as given, so a malformed one (e.g. empty) reaches the server as such. */
    public ClientResponse updateTemplateExpectingErrorClientResponse(String projectKey, CannedResponseUpdateRequest request, String id) {
        // The body is serialized with getJsonValue and sent by PUT, and the response is returned
        // unread.
        return noRedirectResource(templatesUrl(projectKey) + "/" + id).accept(JSON).type(JSON).put(ClientResponse.class, getJsonValue(request));
    }

    /**
     * A soft delete keeps the canned response on the server marked deleted; a hard delete removes it.
     */
    public Either<ClientResponse, Unit> deleteTemplate(String projectKey, long id, boolean hard) {
        // hard is written into the query, so project "SD", id 12 and true give
        // "SD/templates/12?hardDelete=true".
        return deleteWithNoContentNoResponse(templateUrl(projectKey, id) + "?hardDelete=" + hard);
    }

    public ErrorCollectionResponse deleteTemplateExpectingError(String projectKey, long id, boolean hard, int expectedStatus) {
        // Uses the same URL as deleteTemplate, read as an error collection for the expected
        // status.
        return deleteJSONErrorResult(templateUrl(projectKey, id) + "?hardDelete=" + hard, expectedStatus, ErrorCollectionResponse.class);
    }
}
