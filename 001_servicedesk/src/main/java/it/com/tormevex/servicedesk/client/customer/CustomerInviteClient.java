/*
 * Sends customer-invite requests for a service desk project to the base URL taken from the test
 * environment. Each invite method passes only a project-specific suffix, such as "/ABC/invite" for
 * project key ABC, which the RestClient base joins to REST_PATH. Callers choose credentials with
 * asUser, which returns the same instance so an invite call can be chained onto it. Every invite
 * method returns an Either that holds either the raw ClientResponse or a CustomerInviteResponse
 * parsed from the body.
 */
package it.com.tormevex.servicedesk.client.customer;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

public class CustomerInviteClient extends RestClient
{
    /**
     * Handed to the superclass once, in the constructor; the invite methods supply only the part
     * of the path that follows it.
     */
    private static String REST_PATH = "/rest/servicedesk/1/pages/people/customers/pagination";

    public CustomerInviteClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    /**
     * Returns this rather than a new client, so the credentials set here apply to every later call
     * on the same instance.
     */
    @Override
    public CustomerInviteClient asUser(UserResponse user)
    {
        super.as(user.getUsername(), Option.some(user.getPassword()));
        return this;
    }

    public Either<ClientResponse, CustomerInviteResponse> inviteCustomers(String projectKey, CustomerInviteRequest customerInviteRequest)
    {
        return postJSON("/" + projectKey + "/invite", customerInviteRequest, CustomerInviteResponse.class);
    }

    /**
     * The organisation name goes into the query string URL-encoded, so spaces or ampersands in it
     * cannot split the parameter; this variant uses POST, while the by-id variant uses PUT.
     */
    public Either<ClientResponse, CustomerInviteResponse> inviteCustomersToOrganizationByName(String projectKey, CustomerInviteRequest customerInviteRequest, String organizationName)
    {
        return postJSON("/" + projectKey + "/invite/organisation?name=" + JiraUrlCodec.encode(organizationName, true), customerInviteRequest, CustomerInviteResponse.class);
    }

    /**
     * The id is appended with toString and is not encoded; a null organizationId throws
     * NullPointerException before any request is built.
     */
    public Either<ClientResponse, CustomerInviteResponse> inviteCustomersToOrganizationById(String projectKey, CustomerInviteRequest customerInviteRequest, Integer organizationId)
    {
        return putJSON("/" + projectKey + "/invite/organisation?id=" + organizationId.toString(), customerInviteRequest, CustomerInviteResponse.class);
    }
}
