/*
 * Turns unlicensed knowledge-base access on or off for a project by posting an empty body to the
 * enable or disable path, after switching the wrapped client to the given credentials.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.requestresponse.UnlicensedAccessResponse;

public class UnlicensedAccessClient
{
    private static String REST_PATH = "/rest/servicedesk/1/knowledgebase/permissions";

    private static String ENABLE_PATH = "/unlicensed/enable";
    private static String DISABLE_PATH = "/unlicensed/disable";

    /**
     * Shared by both methods; each call resets its credentials through as(), so the latest call's
     * user applies.
     */
    private final RestClient jiraRestClient;

    public UnlicensedAccessClient(String jiraUrl)
    {
        this.jiraRestClient = new RestClient(jiraUrl, REST_PATH);
    }

    public Either<ClientResponse, UnlicensedAccessResponse> enableUnlicensedAccess(String username, String password, String projectKey, String spaceKey)
    {
        // Option.option turns a null password into none instead of wrapping null.
        jiraRestClient.as(username, Option.option(password));
        // The project key ABC gives /ABC/unlicensed/enable, resolved under REST_PATH.
        return jiraRestClient.postJSON("/" + projectKey + ENABLE_PATH, "", UnlicensedAccessResponse.class);
    }

    public Either<ClientResponse, UnlicensedAccessResponse> disableUnlicensedAccess(String username, String password,String projectKey, String spaceKey)
    {
        jiraRestClient.as(username, Option.option(password));
        // Mirrors the enable call, with the disable suffix in place of the enable one.
        return jiraRestClient.postJSON("/" + projectKey + DISABLE_PATH, "", UnlicensedAccessResponse.class);
    }

}
