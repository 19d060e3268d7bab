/*
 * Turns unlicensed access on or off for a project by posting an empty body to an enable or disable
 * path under the knowledge base permissions REST path. It holds its own RestClient rather than
 * extending one.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.requestresponse.UnlicensedAccessResponse;

public class UnlicensedAccessClient {
    private final RestClient jiraRestClient;

    private static String REST_PATH = "/rest/servicedesk/1/knowledgebase/permissions";
    private static String ENABLE_PATH = "/unlicensed/enable";
    private static String DISABLE_PATH = "/unlicensed/disable";

    public UnlicensedAccessClient(String jiraUrl) {
        this.jiraRestClient = new RestClient(jiraUrl, REST_PATH);
    }

    public Either<ClientResponse, UnlicensedAccessResponse> enableUnlicensedAccess(String username, String password, String projectKey, String spaceKey) {
        // Credentials are handed to the shared client before each post; Option.option turns a null
        // password into none.
        jiraRestClient.as(username, Option.option(password));
        // Project key ABC posts to .../permissions/ABC/unlicensed/enable.
        return jiraRestClient.postJSON("/" + projectKey + ENABLE_PATH, "", UnlicensedAccessResponse.class);
    }

    public Either<ClientResponse, UnlicensedAccessResponse> disableUnlicensedAccess(String username, String password, String projectKey, String spaceKey) {
        jiraRestClient.as(username, Option.option(password));
        // Same path scheme as enable, ending in /unlicensed/disable.
        return jiraRestClient.postJSON("/" + projectKey + DISABLE_PATH, "", UnlicensedAccessResponse.class);
    }
}
