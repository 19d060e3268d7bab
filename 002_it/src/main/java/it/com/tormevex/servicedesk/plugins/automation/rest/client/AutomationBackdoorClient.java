// Own client: the automation backdoor that fires the test-utils when handlers and records what the test actions received.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import java.util.List;
import java.util.Map;

public class AutomationBackdoorClient {
    private static final long DEFAULT_TIMEOUT_MILLIS = 10000;
    private static final long POLL_INTERVAL_MILLIS = 200;

    private final RestClient restClient;

    public AutomationBackdoorClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /** Fires the when handler with the given module key; whenId picks the rules listening to it. */
    public void triggerWhen(String moduleKey, String whenId, Map<String, ?> data) {
        restClient.postJSONNoResponse("/when/trigger",
                ImmutableMap.of("moduleKey", moduleKey, "whenId", whenId, "data", data));
    }

    public void triggerWhenHandler(String moduleKey, String whenId, Map<String, ?> data) {
        triggerWhen(moduleKey, whenId, data);
    }

    /** Forgets every message the test actions have recorded. */
    public void resetRuleResults() {
        ok("reset the rule results", restClient.deleteWithNoContent("/results"));
    }

    /** The messages recorded so far by the test action with this id. */
    public List<RuleMessageResponse> getResults(String actionId) {
        return ok("read the results of " + actionId,
                restClient.getJSON("/results/" + actionId, new GenericType<List<RuleMessageResponse>>() {}));
    }

    public boolean actionWasTriggered(String actionId) {
        return !getResults(actionId).isEmpty();
    }

    /** Reads the results until at least count are there or the default timeout passes, and returns the last read. */
    public List<RuleMessageResponse> pollForResultsDefaultTimeout(String actionId, int count) {
        long deadline = System.currentTimeMillis() + DEFAULT_TIMEOUT_MILLIS;
        List<RuleMessageResponse> results = getResults(actionId);
        while (results.size() < count && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            results = getResults(actionId);
        }
        return results;
    }

    public boolean pollForActionWasTriggered(String actionId) {
        return !pollForResultsDefaultTimeout(actionId, 1).isEmpty();
    }

    private static <T> T ok(String what, Either<ClientResponse, T> result) {
        return result.fold(response -> {
            throw new IllegalStateException("Could not " + what + ": status " + response.getStatus() + ", " + response.getEntity(String.class));
        }, value -> value);
    }
}
