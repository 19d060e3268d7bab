/*
 * Integration test that checks a rule which adds a comment whenever a comment is added, and so
 * triggers itself again, is cut off by loop detection after one successful run. A rule wraps each
 * test with the off-thread completion events flag; one test keeps the flag as that rule leaves it,
 * the other disables it for the site first, and both run the same scenario. The scenario creates a
 * request, registers the comment-on-comment rule, adds one comment and polls the audit client for
 * two executions of the rule set. It then checks the issue keys and outcomes of both executions
 * and the comments left on the issue. setUp logs both clients in as the inherited admin user and
 * uses the inherited projectOne.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.ExecutionOutcomeResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.execution.RuleExecutionSummaryResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AbstractIssueCommentedWhenHandlerTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public final class IssueCommentCreatedWhenHandlerLoopDetectionTest extends AbstractIssueCommentedWhenHandlerTest {

    private ProjectResponse project;
    private UserResponse user;

    /**
     * Each test runs inside this rule, which is given the off-thread completion events flag, so
     * the loop scenario is exercised with that flag's handling in place.
     */
    @Rule
    public TestRule testRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(
            backdoor.getTestkit(),
            ImmutableSet.of(
                    SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS()
            )
    );

    @Before
    public void setUp() {
        // User and project come from inherited holders, so these tests reuse shared data rather
        // than creating their own.
        user = admin.get();
        project = projectOne.get();
        // Both clients log in with the admin's explicit password, so rule creation, comments and
        // audit queries share one identity.
        getAutomationClient().as(user.getUsername(), Option.some(user.getPassword()));
        getBackdoorClient().as(user.getUsername(), Option.some(user.getPassword()));
    }

    @Test
    public void commentedWhenHandler__handles_loop_gracefully() throws InterruptedException {
        doCommentedWhenHandlerTriggerLoop();
    }

    @Test
    public void commentedWhenHandler__handles_loop_gracefully_when_feature_off() throws InterruptedException {
        // Disabling the flag site-wide before the scenario checks that loop detection also holds
        // on the path without off-thread completion events.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());
        doCommentedWhenHandlerTriggerLoop();
    }

    /**
     * Shared scenario, so both flag settings are checked against exactly the same expectations.
     */
    public void doCommentedWhenHandlerTriggerLoop() throws InterruptedException {
        String issueKey = createRequestForProject(project).getIssueKey();

        String commentRuleBody = "Some comment";
        // The returned rule set id is what the audit client later queries for executions.
        long ruleSetId = createThenTestWithComment(project, user, commentRuleBody);

        // Add a comment which triggers the rule, which adds a comment to the issue causing loop
        String commentBody = "This is a comment 1";
        // This one comment triggers the first execution; the internal comment that execution adds
        // triggers the second, which loop detection should drop.
        createComment(issueKey, commentBody);

        // Assert two executions, first should have success result and add comment text (given in this test). The second is the
        // execution where comment added from rule causing a loop. The second should have an error result and not add the comment.
        Either<ClientResponse, List<RuleExecutionSummaryResponse>> clientResponseListEither = getAutomationAuditClient().
                pollAndGetRuleSetExecutions(ruleSetId, 2);
        MatcherAssert.assertThat("Execution has been successful with exactly 2 results", clientResponseListEither,
                EitherMatchers.isRight(Matchers.hasSize(2)));

        // Reached only after the assertion proved the Either is a right of size 2, so
        // right().get() has a value here.
        List<RuleExecutionSummaryResponse> ruleExecutionSummaryResponses = clientResponseListEither.right().get();
        // Matchers.contains is order-sensitive: the first summary must carry the issue key and the
        // second, dropped execution must carry null.
        MatcherAssert.assertThat("Success message must contain single issueKey while error is null",
                ruleExecutionSummaryResponses.stream().map(RuleExecutionSummaryResponse::getIssueKey).collect(Collectors.toList()),
                Matchers.contains(issueKey, null));

        List<ExecutionOutcomeResponse> executionOutcomeResponses = ruleExecutionSummaryResponses.stream().map(
                RuleExecutionSummaryResponse::getExecutionOutcomeResponse).collect(Collectors.toList());
        // The first outcome must be EXECUTED with no message; the second must be ERROR with the
        // loop-detection message, which is what tells a dropped loop apart from a plain failure.
        MatcherAssert.assertThat("Expect that the comment was added by automation, but errored due to use creating a loop on 2nd execution", executionOutcomeResponses, Matchers.contains(
                Matchers.allOf(
                        Matchers.hasProperty("hasError", Matchers.is(false)),
                        Matchers.hasProperty("outcomeCode", Matchers.is("EXECUTED")),
                        Matchers.hasProperty("outcome", Matchers.is("Successfully executed rule")),
                        Matchers.hasProperty("message", Matchers.nullValue())
                ),
                Matchers.allOf(
                        Matchers.hasProperty("hasError", Matchers.is(true)),
                        Matchers.hasProperty("outcomeCode", Matchers.is("ERROR")),
                        Matchers.hasProperty("outcome", Matchers.is("Failed to execute rule successfully")),
                        Matchers.hasProperty("message", Matchers.is("Rule execution dropped due to loop detection. This error is caused by a rule causing itself to be called again (e.g. when 'comment added' then 'add comment')."))
                )
        ));
        // Only 2 comments, the original and the one from the non-loop execution
        MatcherAssert.assertThat("Expect to be only 2 comments on the issue",
                getComments(issueKey).stream().map(c -> c.body).collect(Collectors.toList()),
                Matchers.contains(commentBody, commentRuleBody));
    }

    /**
     * Registers a rule with the commented WHEN handler and the comment action, whose THEN data
     * adds the given text as an internal comment; that added comment is itself a new comment,
     * which is what closes the loop. Returns the created rule set's id.
     */
    private long createThenTestWithComment(ProjectResponse project, UserResponse user, String comment) {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action");
        thenData.put("comment", comment);
        thenData.put("commentType", "internal");

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(user.getUsername());
        return getTestHelper().setupThenTestWithSpecificWhenHandler("I made a loop", projectContext, userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-commented-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-comment-action",
                Collections.emptyMap(),
                thenData
        ).getId();
    }
}
