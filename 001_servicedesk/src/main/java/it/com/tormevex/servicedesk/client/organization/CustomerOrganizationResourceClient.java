/*
 * REST test client for customer organizations under /rest/servicedesk/1/organisations. It searches
 * organizations together with either member counts or counts of other projects, updates one
 * organization and deletes one, optionally as a given user.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.request.UpdateOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationResponse;
import it.com.tormevex.servicedesk.client.organization.response.OrganizationWithMemberCountResponse;
import it.com.tormevex.servicedesk.client.organization.response.OrganizationWithOtherProjectCountResponse;

import java.util.List;

public class CustomerOrganizationResourceClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1/organisations";

    public CustomerOrganizationResourceClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Returns this instance as the subclass after RestClient applies the user's login, so chained
     * calls keep their type.
     */
    @Override
    public CustomerOrganizationResourceClient asUser(final UserResponse user) {
        super.asUser(user);
        return this;
    }

    public Either<ClientResponse, List<OrganizationWithMemberCountResponse>> searchForOrganizationsWithMemberCount(final String query) {
        // The query is appended to the URL as given, and GenericType keeps the list element type
        // for binding.
        return this.getJSON("/search?query=" + query, new GenericType<List<OrganizationWithMemberCountResponse>>(){});
    }

    public Either<ClientResponse, List<OrganizationWithOtherProjectCountResponse>> searchForOrganizationsWithOtherProjectCount(final Long projectId, final String query) {
        // Searches organizations for a project invite, so project 10 and query support give
        // /project/10/invite/search?query=support.
        return this.getJSON("/project/" + projectId + "/invite/search?query=" + query, new GenericType<List<OrganizationWithOtherProjectCountResponse>>(){});
    }

    public Either<ClientResponse, CustomerOrganizationResponse> updateOrganization(int orgId, UpdateOrganizationRequest updateOrganizationRequest){
        // String.valueOf turns the int id into the path segment, so 5 gives 5/update; the reply
        // binds to the updated organization.
        return this.putJSON(String.valueOf(orgId)+ "/update", updateOrganizationRequest, CustomerOrganizationResponse.class);
    }

    public Either<ClientResponse, Unit> deleteOrganization(int orgId){
        // Concatenating with an empty string turns the id into the path, so organization 5 is
        // deleted at 5.
        return deleteWithNoContentNoResponse(orgId + "");
    }
}
