/*
 * REST test client under /rest/servicedesk/1 that removes a user's membership of a customer
 * organization, optionally after switching to a given user's login.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

public class CustomerOrganizationMemberResourceClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1";

    public CustomerOrganizationMemberResourceClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, Unit> removeFromProject(final long organizationId, final String userKey) {
        // Builds /organisation/{organizationId}/membership/{userKey}, so 7 and user1 give
        // /organisation/7/membership/user1, and no response body is expected.
        return deleteWithNoContentNoResponse("/organisation/" + organizationId + "/membership/" + userKey);
    }

    /**
     * Sets the user's name and password itself rather than calling super.asUser, and returns this
     * instance typed as the subclass so calls can be chained.
     */
    @Override
    public CustomerOrganizationMemberResourceClient asUser(final UserResponse user) {
        as(user.getUsername(), Option.some(user.getPassword()));
        return this;
    }
}
