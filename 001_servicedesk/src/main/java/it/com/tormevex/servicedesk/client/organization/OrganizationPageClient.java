/*
 * REST test client for an organization page in a project under /rest/servicedesk/1: it loads the
 * page data and searches that organization's members, optionally after switching to a given user's
 * login.
 */
package it.com.tormevex.servicedesk.client.organization;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.organization.response.CustomerOrganizationPageResponse;
import it.com.tormevex.servicedesk.client.organization.response.CustomerResultsResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OrganizationPageClient extends RestClient {
    private static String REST_PATH = "/rest/servicedesk/1";

    public OrganizationPageClient(final JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    @Override
    public OrganizationPageClient asUser(final UserResponse user) {
        // Logs in with the user's name and the password wrapped in Option.some, then returns this
        // subclass instance for chaining.
        super.as(user.getUsername(), Option.some(user.getPassword()));

        return this;
    }

    public Either<ClientResponse, CustomerOrganizationPageResponse> getPageData(final long projectId, final int orgId) {
        return this.getJSON("project/" + projectId + "/organisation/" + orgId, CustomerOrganizationPageResponse.class);
    }

    /**
     * The throws clause comes from URLEncoder.encode taking a charset name; UTF-8 is always
     * supported on the Java platform, so it is not raised in practice.
     */
    public Either<ClientResponse, CustomerResultsResponse> searchMembers(final long projectId, final int orgId, final String query) throws UnsupportedEncodingException {
        // The query is form-encoded, so "a b&c" becomes a+b%26c, and spaces and ampersands cannot
        // break the URL.
        return this.getJSON("project/" + projectId + "/organisation/" + orgId + "/search?query=" + URLEncoder.encode(query, "UTF-8"), CustomerResultsResponse.class);
    }
}
