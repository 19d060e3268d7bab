// Own client: automation rule sets (create, read, delete) under the automation REST root.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

import com.atlassian.fugue.Either;
import com.atlassian.pocketknife.api.commons.result.Unit;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.CreateRuleSetRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;

/**
 * Every call goes through the one RestClient passed in, so the user chosen with as() on it applies
 * to each call. Results come back as the library's Either, with a ClientResponse on the left and
 * the parsed body on the right.
 */
public class RuleSetClient {
    private final RestClient restClient;

    public RuleSetClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * The returned RuleSetResponse carries the id the server assigned and its validation of the
     * posted rules.
     */
    public Either<ClientResponse, RuleSetResponse> createRuleSet(CreateRuleSetRequest request) {
        return restClient.postJSON("/ruleset", request, RuleSetResponse.class);
    }

    public Either<ClientResponse, RuleSetResponse> getRuleSet(long ruleSetId) {
        return restClient.getJSON("/ruleset/" + ruleSetId, RuleSetResponse.class);
    }

    /**
     * Unit on the right means no body is read back.
     */
    public Either<ClientResponse, Unit> deleteRuleSet(long ruleSetId) {
        return restClient.deleteWithNoContent("/ruleset/" + ruleSetId);
    }
}
