/*
 * Reads and updates per-project outgoing email settings and lists notification rules over REST.
 * Each public method turns the project id into a path under the fixed base and hands it to the
 * inherited getJSON or postJSON. The result is an Either that holds either the raw ClientResponse
 * or the parsed response object.
 */
package it.com.tormevex.servicedesk.client.outgoingemail;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.outgoingemail.request.UpdateProjectTemplateRequest;
import it.com.tormevex.servicedesk.client.outgoingemail.response.OutgoingEmailRuleListResponse;
import it.com.tormevex.servicedesk.client.outgoingemail.response.OutgoingEmailSettingsResponse;

public class OutgoingEmailSettingsClient extends RestClient {

    private static final String REST_PATH = "/rest/servicedesk/notifications/1/outgoing-email-settings";

    public OutgoingEmailSettingsClient(JIRAEnvironmentData environmentData) {
        super(environmentData.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, OutgoingEmailSettingsResponse> getSettings(long projectId) {
        return getJSON(baseResourcePath(projectId), OutgoingEmailSettingsResponse.class);
    }

    /**
     * Posts to the project-template sub-path rather than the base project path that getSettings
     * reads, and expects the full settings object in reply.
     */
    public Either<ClientResponse, OutgoingEmailSettingsResponse> updateSettings(long projectId, UpdateProjectTemplateRequest request) {
        return postJSON(setSubjectPath(projectId), request, OutgoingEmailSettingsResponse.class);
    }

    public Either<ClientResponse, OutgoingEmailRuleListResponse> getNotificationRules(long projectId) {
        return getJSON(getRulesPath(projectId), OutgoingEmailRuleListResponse.class);
    }

    /**
     * Every path starts from this; for example, project 10 gives "/10", which the other helpers
     * extend to "/10/project-template" or "/10/rules".
     */
    private static String baseResourcePath(long projectId) {
        return "/" + projectId;
    }

    private static String setSubjectPath(long projectId) {
        return baseResourcePath(projectId) + "/project-template";
    }

    private static String getRulesPath(long projectId) {
        return baseResourcePath(projectId) + "/rules";
    }
}
