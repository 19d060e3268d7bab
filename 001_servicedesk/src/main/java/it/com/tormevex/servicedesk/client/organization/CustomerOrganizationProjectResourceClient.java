/*
 * REST test client for linking customer organizations with a service desk project under
 * /rest/servicedesk/1/servicedesk: it invites organizations with a PUT and unlinks one with a
 * POST.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.client.organization.request.InviteCustomerOrganizationRequest;
import it.com.tormevex.servicedesk.client.organization.response.InviteCustomerOrganizationInvalidIdResponse;

public class CustomerOrganizationProjectResourceClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1/servicedesk";
    public CustomerOrganizationProjectResourceClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, InviteCustomerOrganizationInvalidIdResponse> inviteOrganization(final long projectId, final InviteCustomerOrganizationRequest req) {
        // Sends req as the JSON body to {projectId}/organisation/invite and binds the reply to
        // InviteCustomerOrganizationInvalidIdResponse.
        return this.putJSON(projectId + "/organisation/invite", req, InviteCustomerOrganizationInvalidIdResponse.class);
    }

    public Either<ClientResponse, Unit> dissasociateFromProject(final long projectId, final long organizationId) {
        // POSTs with no body and expects no content back; project 10 and organization 3 give
        // 10/organisation/3/dissasociate.
        return this.postJSONNoContentNoResponse(projectId + "/organisation/" + organizationId + "/dissasociate");
    }

    /**
     * Delegates the login to RestClient and returns this instance typed as the subclass, so
     * project calls can follow directly.
     */
    @Override
    public CustomerOrganizationProjectResourceClient asUser(final UserResponse user) {
        super.asUser(user);
        return this;
    }
}
