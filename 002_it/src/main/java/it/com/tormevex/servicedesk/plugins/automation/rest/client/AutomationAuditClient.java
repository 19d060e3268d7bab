// Own client: the automation audit log of rule executions, read per rule set.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.RuleExecutionSummaryResponse;

import java.util.List;

public class AutomationAuditClient {
    private static final long POLL_TIMEOUT_MILLIS = 10000;
    private static final long POLL_INTERVAL_MILLIS = 200;

    private final RestClient restClient;

    public AutomationAuditClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /** The executions of the rule set recorded so far, oldest first. */
    public Either<ClientResponse, List<RuleExecutionSummaryResponse>> getRuleSetExecutions(long ruleSetId) {
        return restClient.getJSON("/audit/ruleset/" + ruleSetId + "/execution",
                new GenericType<List<RuleExecutionSummaryResponse>>() {})
                .<Either<ClientResponse, List<RuleExecutionSummaryResponse>>>fold(Either::left, Either::right);
    }

    /** Reads the executions until at least count are there or the timeout passes, and returns the last read. */
    public Either<ClientResponse, List<RuleExecutionSummaryResponse>> pollAndGetRuleSetExecutions(long ruleSetId, int count) {
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MILLIS;
        Either<ClientResponse, List<RuleExecutionSummaryResponse>> executions = getRuleSetExecutions(ruleSetId);
        while ((executions.isLeft() || executions.right().get().size() < count) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            executions = getRuleSetExecutions(ruleSetId);
        }
        return executions;
    }
}
