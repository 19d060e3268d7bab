/*
 * Creates customer requests through a request client for integration tests, looking up the request
 * type by its display name in a project response. The user-based overload unpacks credentials and
 * delegates to the username/password overload, which switches the client's identity and then posts
 * the request. Request-type lookup is a linear scan of the project's request types.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;

import java.util.Map;

public class CustomerRequestTestHelper {
    public Map<String, Object> createRequest(UserWithRoles user, CustomerRequestClient customerRequestClient, ProjectResponse project, String requestTypeName, String summary, String description) {
        return createRequest(user.getUsername(), user.getPassword(), customerRequestClient, project, requestTypeName, summary, description);
    }

    /**
     * Calls as() before createRequest, so the request is created under these credentials, and the
     * client keeps that identity for any later calls. Math.toIntExact throws ArithmeticException
     * if the request-type id does not fit in an int. The description is always wrapped in
     * Option.some, and an empty map is sent for the remaining arguments.
     */
    public Map<String, Object> createRequest(String username, String password, CustomerRequestClient customerRequestClient, ProjectResponse project, String requestTypeName, String summary, String description) {
        customerRequestClient.as(username, Option.some(password));
        return customerRequestClient.createRequest(project.getServiceDeskId().intValue(), Math.toIntExact(getRequestTypeByName(project, requestTypeName).getId()), summary, Option.some(description), Maps.newHashMap());
    }

    /**
     * Matches names exactly with equals, so case matters. With duplicate names the first in list
     * order wins, and if no name matches it throws a RuntimeException naming the missing type.
     */
    public RequestTypeResponse getRequestTypeByName(ProjectResponse project, String requestTypeName) {
        return project.getRequestTypeResponses().stream()
                .filter(requestTypeResponse -> requestTypeResponse.getName().equals(requestTypeName))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", requestTypeName)));
    }
}
