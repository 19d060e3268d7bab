// Product test framework (own code): client of service desk project creation.
package com.atlassian.servicedesk.webtest.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.projectcreation.ProjectCreationResponse;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

/**
 * Creates service desk projects, turns a service desk on for an existing project, and turns it off
 * again.
 */
public class ProjectCreationClient extends RestClient {
    /**
     * Template key used by the two-argument createSDProject.
     */
    private static final String DEFAULT_TEMPLATE = "com.atlassian.servicedesk:basic-service-desk-project";

    public ProjectCreationClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedesk");
    }

    /** Creates a new project with a service desk, led by the calling user. */
    public Either<ClientResponse, ProjectCreationResponse> createSDProject(String projectKey, String projectName) {
        // A null lead leaves the "lead" key out of the request.
        return createSDProject(projectKey, projectName, null, DEFAULT_TEMPLATE);
    }

    public Either<ClientResponse, ProjectCreationResponse> createSDProject(String projectKey, String projectName, String lead, String templateKey) {
        // ImmutableMap's builder rejects null values, so projectKey, projectName and templateKey
        // must not be null; a null one throws NullPointerException when it is put.
        ImmutableMap.Builder<String, String> request = ImmutableMap.<String, String>builder()
                .put("projectKey", projectKey).put("projectName", projectName).put("projectTemplateWebItemKey", templateKey);
        // Without this check a null lead would reach the builder and throw. With it, the key is
        // simply omitted from the body.
        if (lead != null) {
            request.put("lead", lead);
        }
        return postJSON("/project", request.build(), ProjectCreationResponse.class);
    }

    /** Makes a service desk of an existing project. */
    public Either<ClientResponse, ProjectCreationResponse> enableServiceDesk(String projectKey) {
        // Posts to the client's base path with only the project key in the body.
        return postJSON("", ImmutableMap.of("projectKey", projectKey), ProjectCreationResponse.class);
    }

    public Either<ClientResponse, Unit> disableForServiceDesk(String projectKey) {
        // Sends DELETE to "/project/{key}", e.g. "/project/SD"; Right holds Unit because no body
        // is read.
        return deleteWithNoContentNoResponse("/project/" + projectKey);
    }
}
