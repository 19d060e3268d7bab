package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import com.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationAuditClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.CreateRuleSetRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.IfRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.IfThenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.MetadataRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RuleComponentRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RuleRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ThenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.UserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.WhenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.AbstractExecutionResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.ExecutionOutcomeResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.RuleExecutionSummaryResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

/**
 * Builds throwaway automation rule sets around the test-utils plugin's manual when handler and
 * return-key action, then polls the audit client for their executions.
 */
public class AutomationTestHelper {
    private static final String RUN_AS_CURRENT_USER = "currentUser";
    private static final String RUN_AS_SPECIFIC_USER = "specificUser";

    private final RuleSetClient ruleSetClient;
    private final AutomationBackdoorClient automationBackdoorClient;
    private final TransitionsClient transitionsClient;
    private final AutomationAuditClient automationAuditClient;

    public AutomationTestHelper(final RuleSetClient ruleSetClient,
                                final TransitionsClient transitionsClient,
                                final AutomationBackdoorClient automationBackdoorClient,
                                final AutomationAuditClient automationAuditClient) {
        this.ruleSetClient = ruleSetClient;
        this.transitionsClient = transitionsClient;
        this.automationBackdoorClient = automationBackdoorClient;
        this.automationAuditClient = automationAuditClient;
    }

    /**
     * The failure message is the full response text, so a wrong status shows the server's error
     * body. A null httpStatusCode throws NullPointerException on unboxing, not an assertion
     * failure.
     */
    public static void assertHttpStatusEquals(final Integer httpStatusCode, final ClientResponse clientResponse) {
        Assert.assertEquals(
                getErrorResponseAsString(clientResponse),
                httpStatusCode.intValue(),
                clientResponse.getStatus());
    }

    /**
     * Always returns at least the response's toString plus a newline. If the body can't be read,
     * the exceptions are swallowed so building the message never masks the original failure.
     */
    public static String getErrorResponseAsString(final ClientResponse clientResponse) {
        // Buffering lets the body be read here even if a caller reads it again afterwards.
        clientResponse.bufferEntity();
        final StringBuilder stringBuilder = new StringBuilder(clientResponse.toString());
        stringBuilder.append("\n");
        try {
            String clientResponseEntity = clientResponse.getEntity(String.class);
            stringBuilder.append(clientResponseEntity);
        } catch (ClientHandlerException chex) {
            //nothing
        } catch (UniformInterfaceException uex) {
            //nothing
        }
        return stringBuilder.toString();
    }

    /**
     * Poll for the given rule set to be executed at least once
     *
     * @param ruleSetId the id of the rulset you are waiting for
     * @return true if the rule run successfully, false otherwise
     */
    public boolean pollRuleExecution(final long ruleSetId) {
        return pollRuleExecution(ruleSetId, 1);
    }

    /**
     * Poll for the given rule set to be executed a specific number of times
     *
     * @param ruleSetId      the id of the rulset you are waiting for
     * @param executionCount the number of times the rule must have executed
     * @return true if the rule run successfully, false otherwise
     */
    public boolean pollRuleExecution(final long ruleSetId, final long executionCount) {
        // Hard limit of 5000 ms. There is no sleep between calls, so the audit client is queried
        // back to back until the count is reached or time runs out.
        final long TIMEOUT_MILLIS = 5000;
        final Stopwatch stopwatch = Stopwatch.createStarted();

        List<RuleExecutionSummaryResponse> executions;
        // do-while ensures at least one fetch, even if the stopwatch has already passed the
        // timeout.
        do {
            executions = fetchRuleExecutionForRuleSet(ruleSetId);
        }
        while (executions.size() < executionCount && stopwatch.elapsed(TimeUnit.MILLISECONDS) < TIMEOUT_MILLIS);

        // No executions, or fewer than executionCount, counts as a timeout. Otherwise the result
        // is judged on the executions that were seen.
        if (executions.isEmpty() || executions.size() < executionCount) {
            throw new RuntimeException(String.format(
                    "Polling for rule '%s' timed out after %sms", ruleSetId, TIMEOUT_MILLIS));
        }
        // True only when none of the fetched executions reports an error.
        return executions.stream()
                .map(AbstractExecutionResponse::getExecutionOutcomeResponse)
                .noneMatch(ExecutionOutcomeResponse::getHasError);
    }

    /**
     * A Left (failed audit call) is read as "no executions yet", so polling keeps going instead of
     * failing on a transient error.
     */
    private List<RuleExecutionSummaryResponse> fetchRuleExecutionForRuleSet(final long ruleSetId) {
        return automationAuditClient.getRuleSetExecutions(ruleSetId)
                .toOption()
                .getOrElse(Collections.emptyList());
    }

    /**
     * Set up a test to test when handlers
     *
     * @param ruleSetName    name of the rule set
     * @param projectContext the current project context to execute the test
     * @param userContext    the run as user context config
     * @param whenModuleKey  complete module id of the when handler to be tested
     * @param data           context data to be given to the when handler
     * @param actionId       returned if test passes
     * @return a RuleSetResponse which can be fed into AutomationTestHelper to look up the results
     */
    public RuleSetResponse setupWhenTest(final String ruleSetName,
                                         final ProjectContextRequest projectContext,
                                         final RunAsUserContextConfigRequest userContext,
                                         final String whenModuleKey,
                                         final Map<String, String> data,
                                         final String actionId) {
        // Results are reset before the new rule set is created, so a lookup after this test sees
        // only what this rule produces.
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, data);
        // Rule shape: when handler under test → no if conditions → return-key action that records
        // actionId.
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, testThenRequest(actionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Set up a test to test if handlers
     *
     * @param ruleSetName    name of the rule set
     * @param projectContext the current project context to execute the test
     * @param userContext    the run as user context config
     * @param ifModuleKey    complete module id of the if handler to be tested
     * @param data           context data to be given to the if handler
     * @param whenId         the id given to the when handler
     * @param actionId       returned if test passes
     * @return a RuleSetResponse which can be fed into AutomationTestHelper to look up the results
     */
    public RuleSetResponse setupIfTest(final String ruleSetName,
                                       final ProjectContextRequest projectContext,
                                       final RunAsUserContextConfigRequest userContext,
                                       final String ifModuleKey,
                                       final Map<String, String> data,
                                       final String whenId,
                                       final String actionId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest ifComponentRequest = new RuleComponentRequest(ifModuleKey, data);
        // Rule shape: manual test when (whenId) → if condition under test → return-key action.
        // actionId is recorded only if the condition lets the action run.
        final RuleRequest createRuleRequest = ruleRequest(testWhenRequest(whenId), ifComponentRequest, testThenRequest(actionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Set up a test to test if handlers
     *
     * @param ruleSetName    name of the rule set
     * @param projectContext the current project context to execute the test
     * @param userContext    the run as user context config
     * @param whenModuleKey  complete module id of the when handler to be tested
     * @param ifModuleKey    complete module id of the if handler to be tested
     * @param whenData       context data to be given to the when handler
     * @param ifData         context data to be given to the if handler
     * @param ifActionId     returned if test pass
     * @return a RuleSetResponse which can be fed into AutomationTestHelper to look up the results
     */
    public RuleSetResponse setupIfTestWithSpecificWhenHandler(final String ruleSetName,
                                                              final ProjectContextRequest projectContext,
                                                              final RunAsUserContextConfigRequest userContext,
                                                              final String whenModuleKey,
                                                              final String ifModuleKey,
                                                              final Map<String, String> whenData,
                                                              final Map<String, String> ifData,
                                                              final String ifActionId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, whenData);
        final RuleComponentRequest ifComponentRequest = new RuleComponentRequest(ifModuleKey, ifData);
        // Same as setupIfTest, but the trigger is a real when handler instead of the manual test
        // one.
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, ifComponentRequest, testThenRequest(ifActionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Set up a test to test then handlers
     *
     * @param ruleSetName    name of the rule set
     * @param projectContext the current project context to execute the test
     * @param userContext    the run as user context config
     * @param thenModuleKey  complete module id of the then handler to be tested
     * @param data           context data to be given to the then handler
     * @param whenId         the id given to the when handler
     * @return a RuleSetResponse which can be fed into AutomationTestHelper to look up the results
     */
    public RuleSetResponse setupThenTest(final String ruleSetName,
                                         final ProjectContextRequest projectContext,
                                         final RunAsUserContextConfigRequest userContext,
                                         final String thenModuleKey,
                                         final Map<String, String> data,
                                         final String whenId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest thenComponentRequest = new RuleComponentRequest(thenModuleKey, data);
        // Rule shape: manual test when (whenId) → no if conditions → then action under test.
        final RuleRequest createRuleRequest = ruleRequest(testWhenRequest(whenId), thenComponentRequest);

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Set up a test to test then handlers
     *
     * @param ruleSetName    name of the rule set
     * @param projectContext the current project context to execute the test
     * @param userContext    the run as user context config
     * @param whenModuleKey  complete module id of the when handler to be tested
     * @param thenModuleKey  complete module id of the then handler to be tested
     * @param whenData       context data to be given to the when handler
     * @param thenData       context data to be given to the then handler
     * @return a RuleSetResponse which can be fed into AutomationTestHelper to look up the results
     */
    public RuleSetResponse setupThenTestWithSpecificWhenHandler(final String ruleSetName,
                                                                final ProjectContextRequest projectContext,
                                                                final RunAsUserContextConfigRequest userContext,
                                                                final String whenModuleKey,
                                                                final String thenModuleKey,
                                                                final Map<String, String> whenData,
                                                                final Map<String, String> thenData) {
        automationBackdoorClient.resetRuleResults();

        // If the client has not defined a "when-id", use the whenModuleKey
        final Map<String,String> finalWhenData;
        // A caller-supplied "when-id" is kept as is. Otherwise the module key becomes the when-id.
        // ImmutableMap rejects null keys and values, so whenData must not hold nulls in this
        // branch.
        if (!whenData.containsKey("when-id")) {
            finalWhenData = ImmutableMap.<String, String>builder()
                    .putAll(whenData)
                    .put("when-id", whenModuleKey)
                    .build();
        } else {
            finalWhenData = whenData;
        }

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, finalWhenData);
        final RuleComponentRequest thenComponentRequest = new RuleComponentRequest(thenModuleKey, thenData);
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, thenComponentRequest);

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    private RuleRequest ruleRequest(
            final RuleComponentRequest whenComponentRequest,
            final RuleComponentRequest ifComponentRequest,
            final RuleComponentRequest thenComponentRequest) {
        // The if block holds exactly one condition, and the then block holds exactly one action.
        final IfThenRequest ifThenRequest = new IfThenRequest(
                new IfRequest(Lists.newArrayList(ifComponentRequest)),
                new ThenRequest(Lists.newArrayList(thenComponentRequest)));
        return new RuleRequest(new WhenRequest(Lists.newArrayList(whenComponentRequest)), Lists.newArrayList(ifThenRequest), true);
    }

    private RuleRequest ruleRequest(final RuleComponentRequest whenComponentRequest, final RuleComponentRequest thenComponentRequest) {
        // An empty, non-null list is passed so the rule has no if conditions.
        final List<RuleComponentRequest> ifComponentRequests = Lists.newArrayList();
        final IfThenRequest ifThenRequest = new IfThenRequest(
                new IfRequest(ifComponentRequests),
                new ThenRequest(Lists.newArrayList(thenComponentRequest)));
        return new RuleRequest(new WhenRequest(Lists.newArrayList(whenComponentRequest)), Lists.newArrayList(ifThenRequest), true);
    }

    /**
     * Manual when handler from the test-utils plugin. Its only data is "when-id".
     */
    private RuleComponentRequest testWhenRequest(final String whenId) {
        HashMap<String, String> whenData = Maps.newHashMap();
        whenData.put("when-id", whenId);
        return new RuleComponentRequest("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenData);
    }

    /**
     * Return-key action from the test-utils plugin. Its only data is "action-id".
     */
    private RuleComponentRequest testThenRequest(String actionId) {
        final HashMap<String, String> actionData = Maps.newHashMap();
        actionData.put("action-id", actionId);
        return new RuleComponentRequest("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:return-key-action", actionData);
    }

    private RuleSetResponse createTestRuleSet(final ProjectContextRequest projectContext, final RunAsUserContextConfigRequest userContext, final RuleRequest ruleRequest, final String label) {
        // The run-as and project contexts supplied by the caller go straight into the rule set
        // metadata.
        final MetadataRequest metaDataRequest = new MetadataRequest(userContext, projectContext, true);
        // The same label is passed for both string fields of the request.
        final CreateRuleSetRequest createRuleSetRequest = new CreateRuleSetRequest(Lists.newArrayList(ruleRequest), metaDataRequest, label, label);
        final Either<ClientResponse, RuleSetResponse> ruleSetResponse = ruleSetClient.createRuleSet(createRuleSetRequest);
        // Left carries the failing HTTP response. It is turned into an exception holding the
        // status and body, so the test fails at setup rather than at a later poll.
        if (ruleSetResponse.isLeft()) {
            throw new RuntimeException("Failed to create test rule set: " + getErrorResponseAsString(ruleSetResponse.left().get()));
        } else {
            return ruleSetResponse.right().get();
        }
    }

    public RunAsUserContextConfigRequest getRunAsCurrentUserContextRequest() {
        // The current-user mode carries no user config, hence null.
        return new RunAsUserContextConfigRequest(RUN_AS_CURRENT_USER, null);
    }

    public RunAsUserContextConfigRequest getRunAsSpecificUserContextRequest(final String userKey) {
        // Only the specific-user mode names a user, through its key.
        return new RunAsUserContextConfigRequest(RUN_AS_SPECIFIC_USER, new UserContextConfigRequest(userKey));
    }

    public ProjectContextRequest getProjectContextRequest(final long projectId) {
        return new ProjectContextRequest(projectId);
    }

    private static String urlEncode(String url) {
        return StringUtils.replace(url, "%", "%25");
    }

    /**
     * Returns the target status of the first transition whose target name matches
     * case-insensitively, or null if none matches. This relies on issue.transitions being
     * populated; a null list throws.
     */
    public Status getTransitionWithStatusName(Issue issue, String statusName) {
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (statusName.equalsIgnoreCase(transition.to.name())) {
                return transition.to;
            }
        }

        return null;
    }

    /**
     * As the three-argument form, logged in as admin, the transitions client's default user.
     */
    public void transitionIssueToStatus(Issue issue, String status) {
        transitionIssueToStatus(issue, status, "admin");
    }

    /**
     * Posts the first transition whose target status name matches case-insensitively, logged in as
     * userToLogin. Throws NoSuchElementException if no transition leads there.
     */
    public void transitionIssueToStatus(Issue issue, String status, String userToLogin) {
        IssueUpdateRequest request = new IssueUpdateRequest();
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (status.equalsIgnoreCase(transition.to.name())) {
                request.transition(ResourceRef.withId(String.valueOf(transition.id)));

                // Logs in on the shared transitions client before posting.
                Response response = transitionsClient.loginAs(userToLogin).postResponse(issue.key, request);
                // The HTTP status is not checked. A null entity, or one with no error messages, is
                // treated as success.
                if (response.entity != null && !response.entity.errorMessages.isEmpty()) {
                    String errorString = String.format("Failure during status transition: %s", StringUtils.join(response.entity.errorMessages,
                            "; "));
                    throw new RuntimeException(errorString);
                }

                // Returns after the first match, so at most one transition is ever posted.
                return;
            }
        }

        throw new NoSuchElementException(String.format("No %s status to transition to", status));
    }
}
