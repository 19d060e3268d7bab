// Own client: the automation backdoor's view of the rule sets stored for a project.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.proxy.RuleSetListResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

/**
 * Reads go through the shared RestClient, so any user set on it with as() applies to them.
 */
public class RuleSetBackdoorClient {
    private final RestClient restClient;

    public RuleSetBackdoorClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * The path is added to the REST root the RestClient was built with, and projectKey goes in as
     * given. The fold rebuilds the result as the io.atlassian.fugue Either this method declares,
     * with the ClientResponse on the left and the parsed list on the right.
     */
    public Either<ClientResponse, RuleSetListResponse> getActiveRuleSetsByProject(String projectKey) {
        return restClient.getJSON("/ruleset/project/" + projectKey + "/active", RuleSetListResponse.class)
                .<Either<ClientResponse, RuleSetListResponse>>fold(Either::left, Either::right);
    }
}
