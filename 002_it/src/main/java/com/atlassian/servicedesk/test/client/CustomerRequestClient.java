// Product test framework (own code): client of the service desk REST API's customer requests.
package com.atlassian.servicedesk.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import io.atlassian.fugue.Option;

import java.util.HashMap;
import java.util.Map;

/**
 * The suite's customer request client with the typed calls of the test framework. Acts as admin until told otherwise;
 * loginAs and the inherited as...() calls set the user.
 */
public class CustomerRequestClient extends it.com.tormevex.servicedesk.client.CustomerRequestClient {
    public CustomerRequestClient(JIRAEnvironmentData env) {
        super(env);
        // loginAs runs only after super(env) has built the client, so the admin credentials it
        // sets through as(...) apply to that client, with "admin" as both username and password.
        loginAs("admin");
    }

    /**
     * Uses the username as the password too, so loginAs("agent1") authenticates as agent1 with
     * password agent1.
     */
    public CustomerRequestClient loginAs(String username) {
        return loginAs(username, username);
    }

    /**
     * Sets the credentials on this same client and returns it, so calls can be chained, e.g.
     * client.loginAs("bob", "pw").createRequest(...).
     */
    public CustomerRequestClient loginAs(String username, String password) {
        as(username, com.atlassian.fugue.Option.some(password));
        return this;
    }

    /**
     * Builds a body of serviceDeskId, requestTypeId and requestFieldValues, posts it as JSON to
     * the resource root with the experimental-API opt-in header, and maps the JSON answer to
     * CustomerRequestDTO.
     */
    public CustomerRequestDTO createRequest(long serviceDeskId, long requestTypeId, String summary, Option<String> description,
                                            Map<String, ?> additionalFields) {
        // Copies additionalFields into a new map so the caller's map is not modified; summary and
        // description are put afterwards, so they replace any same-named keys passed in
        // additionalFields.
        Map<String, Object> fieldValues = new HashMap<>(additionalFields);
        fieldValues.put("summary", summary);
        // With Option.none() the description key is left out of the body entirely rather than sent
        // as null.
        if (description.isDefined()) {
            fieldValues.put("description", description.get());
        }
        Map<String, Object> request = new HashMap<>();
        request.put("serviceDeskId", serviceDeskId);
        request.put("requestTypeId", requestTypeId);
        request.put("requestFieldValues", fieldValues);
        return resource("").header("X-ExperimentalApi", "opt-in").type("application/json").accept("application/json")
                .post(CustomerRequestDTO.class, request);
    }

    public CustomerRequestDTO createRequestByRequestType(ProjectResponse project, String requestTypeName, Map<?, ?> additionalFields) {
        Map<String, Object> fields = new HashMap<>();
        // String.valueOf turns each key into a string, so a null key becomes "null" and two keys
        // with the same string form collapse into one entry, the later one winning.
        additionalFields.forEach((key, value) -> fields.put(String.valueOf(key), value));
        // The request type name doubles as the summary, no description is sent, and both ids come
        // from the project.
        return createRequest(project.getServiceDeskId(), project.requestType(requestTypeName).getId(), requestTypeName,
                Option.none(), fields);
    }
}
