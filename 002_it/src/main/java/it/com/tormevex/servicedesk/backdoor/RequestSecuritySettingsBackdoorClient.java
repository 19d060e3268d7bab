/*
 * Reads and updates a project's request security settings through the Service Desk REST resource.
 * Each call returns an Either whose left holds the raw ClientResponse when the call fails. GET and
 * POST share the path projectKey plus /settings/requestsecurity under the servicedesk base. The
 * asUser overloads switch credentials on this same client and return it, so calls chain, e.g.
 * client.asUser(user).getRequestSecuritySettings(key).
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsResponse;

public class RequestSecuritySettingsBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/servicedesk/1/servicedesk";

    public RequestSecuritySettingsBackdoorClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> getRequestSecuritySettings(String projectKey)
    {
        return getJSON(projectKey + "/settings/requestsecurity", RequestSecuritySettingsResponse.class);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> updateRequestSecuritySettings(String projectKey, RequestSecuritySettingsRequest updateRequest) {
        return postJSON(projectKey + "/settings/requestsecurity", updateRequest, RequestSecuritySettingsResponse.class);
    }

    /**
     * Narrows the inherited asUser to this type, so a fluent chain keeps the settings methods
     * visible.
     */
    public RequestSecuritySettingsBackdoorClient asUser(UserWithRoles user)
    {
        super.asUser(user);
        return this;
    }

    public RequestSecuritySettingsBackdoorClient asUser(UserResponse user)
    {
        // Logs in with the response's username and password; the password is wrapped in
        // Option.some, so it is always supplied.
        super.as(user.getUsername(), Option.some(user.getPassword()));
        return this;
    }
}
