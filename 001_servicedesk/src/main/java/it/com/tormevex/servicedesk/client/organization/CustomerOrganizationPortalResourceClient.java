/*
 * REST test client that fetches, as JSON, the customer organizations of one project that contain a
 * given member.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationResponse;

import java.util.List;

public class CustomerOrganizationPortalResourceClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1";

    public CustomerOrganizationPortalResourceClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Either<ClientResponse, List<CustomerOrganizationResponse>> getCustomerOrganizationsInProject(final Long projectId, final String memberUsername) {
        // The anonymous GenericType subclass keeps the element type, so the body binds to
        // List<CustomerOrganizationResponse> despite erasure; the path is relative to REST_PATH,
        // so project 10 and member user1 give customer/organisations/project/10/member/user1.
        return this.getJSON("customer/organisations/project/" + projectId + "/member/" + memberUsername, new GenericType<List<CustomerOrganizationResponse>>(){});
    }
}
