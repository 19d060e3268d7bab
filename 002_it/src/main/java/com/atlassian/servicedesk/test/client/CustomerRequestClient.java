// Product test framework (own code): client of the service desk REST API's customer requests.
package com.atlassian.servicedesk.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.sun.jersey.api.client.WebResource;
import io.atlassian.fugue.Option;

import java.util.HashMap;
import java.util.Map;

public class CustomerRequestClient extends RestApiClient<CustomerRequestClient> {
    private final JIRAEnvironmentData env;

    public CustomerRequestClient(JIRAEnvironmentData env) {
        super(env);
        this.env = env;
    }

    private WebResource requests() {
        return resourceRoot(env.getBaseUrl().toExternalForm()).path("rest").path("servicedeskapi").path("request");
    }

    public CustomerRequestDTO createRequest(long serviceDeskId, long requestTypeId, String summary, Option<String> description,
                                            Map<String, ?> additionalFields) {
        Map<String, Object> fieldValues = new HashMap<>(additionalFields);
        fieldValues.put("summary", summary);
        if (description.isDefined()) {
            fieldValues.put("description", description.get());
        }
        Map<String, Object> request = new HashMap<>();
        request.put("serviceDeskId", serviceDeskId);
        request.put("requestTypeId", requestTypeId);
        request.put("requestFieldValues", fieldValues);
        return requests().header("X-ExperimentalApi", "opt-in").type("application/json").accept("application/json")
                .post(CustomerRequestDTO.class, request);
    }

    public CustomerRequestDTO createRequestByRequestType(ProjectResponse project, String requestTypeName, Map<?, ?> additionalFields) {
        Map<String, Object> fields = new HashMap<>();
        additionalFields.forEach((key, value) -> fields.put(String.valueOf(key), value));
        return createRequest(project.getServiceDeskId(), project.requestType(requestTypeName).getId(), requestTypeName,
                Option.none(), fields);
    }

    public String commentRequest(String issueKey, String comment, boolean isPublic) {
        Map<String, Object> request = new HashMap<>();
        request.put("body", comment);
        request.put("public", isPublic);
        return requests().path(issueKey).path("comment").header("X-ExperimentalApi", "opt-in").type("application/json")
                .post(String.class, request);
    }

    public Map getRequest(String issueKey) {
        return requests().path(issueKey).header("X-ExperimentalApi", "opt-in").accept("application/json").get(Map.class);
    }

    public Map getComments(String issueKey) {
        return requests().path(issueKey).path("comment").header("X-ExperimentalApi", "opt-in").accept("application/json").get(Map.class);
    }

    /** Assigns the issue of the request to the user, through the issue REST API. */
    public void assign(String issueKey, String username) {
        Map<String, Object> request = new HashMap<>();
        request.put("name", username);
        resourceRoot(env.getBaseUrl().toExternalForm()).path("rest").path("api").path("2").path("issue").path(issueKey).path("assignee")
                .type("application/json").put(request);
    }
}
