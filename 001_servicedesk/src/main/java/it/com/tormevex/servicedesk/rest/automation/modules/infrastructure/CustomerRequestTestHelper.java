/*
 * Creates customer requests for tests: it logs the client in as the given user, resolves a request
 * type by its display name within the project, and submits the summary and description with no
 * extra fields.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

public class CustomerRequestTestHelper {
    public CustomerRequestDTO createRequest(
            UserWithRoles user,
            CustomerRequestClient customerRequestClient,
            ProjectResponse project,
            String requestType,
            String summary,
            String description) {
        // Delegates with the user's stored username and password, so both overloads go through one
        // path.
        return createRequest(user.getUsername(), user.getPassword(), customerRequestClient, project, requestType, summary, description);
    }

    public CustomerRequestDTO createRequest(
            String username,
            String password,
            CustomerRequestClient customerRequestClient,
            ProjectResponse project,
            String requestType,
            String summary,
            String description) {
        // Must come before createRequest so that the request is submitted as this user.
        customerRequestClient.loginAs(username, password);
        // The description is always wrapped as present, and an empty map is passed for the
        // remaining fields.
        return customerRequestClient.createRequest(project.getServiceDeskId(),
                getRequestTypeByName(project, requestType).getId(),
                summary,
                Option.some(description),
                Maps.newHashMap());
    }

    public RequestTypeResponse getRequestTypeByName(ProjectResponse project, String name) {
        // Matches names exactly and case-sensitively, takes the first match if several share a
        // name, and throws if none matches.
        return project.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }
}
