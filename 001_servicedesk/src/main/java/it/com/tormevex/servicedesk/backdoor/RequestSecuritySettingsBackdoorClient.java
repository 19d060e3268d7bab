/*
 * Reads and updates a service desk project's request security settings through the service desk
 * REST path /rest/servicedesk/1/servicedesk rather than a backdoor path. The asUser overloads
 * switch the identity the client sends and return this client with its own type, so calls chain as
 * client.asUser(u).getRequestSecuritySettings(key). Results come back as a fugue Either holding
 * the raw ClientResponse on failure or the decoded settings on success.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsResponse;

public class RequestSecuritySettingsBackdoorClient extends RestClient {
    private static final String BACKDOOR_PATH = "/rest/servicedesk/1/servicedesk";

    public RequestSecuritySettingsBackdoorClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> getRequestSecuritySettings(String projectKey) {
        // The project key leads the relative path, so "ABC" gives "ABC/settings/requestsecurity".
        return getJSON(projectKey + "/settings/requestsecurity", RequestSecuritySettingsResponse.class);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> updateRequestSecuritySettings(String projectKey, RequestSecuritySettingsRequest updateRequest) {
        return postJSON(projectKey + "/settings/requestsecurity", updateRequest, RequestSecuritySettingsResponse.class);
    }

    public Either<ClientResponse, RequestSecuritySettingsResponse> updateRequestSecuritySettings(String projectKey, final boolean shareable) {
        // sharing expands the boolean into a request with both flags set to the same value.
        return postJSON(projectKey + "/settings/requestsecurity", sharing(shareable), RequestSecuritySettingsResponse.class);
    }

    public RequestSecuritySettingsBackdoorClient asUser(final UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    @Override
    public RequestSecuritySettingsBackdoorClient asUser(final UserResponse user) {
        // The username and password come from the UserResponse, with the password wrapped in
        // Option.some.
        super.as(user.getUsername(), Option.some(user.getPassword()));
        return this;
    }

    public RequestSecuritySettingsBackdoorClient asUser(final String user) {
        // Only the username is passed here.
        super.as(user);
        return this;
    }

    /**
     * Autocomplete and manage get the same value, so true turns both on and false turns both off.
     */
    private RequestSecuritySettingsRequest sharing(final boolean onOff) {
        RequestSecuritySettingsRequest updateRequest = new RequestSecuritySettingsRequest();
        updateRequest.setAutocompleteEnabled(onOff);
        updateRequest.setManageEnabled(onOff);
        return updateRequest;
    }
}
