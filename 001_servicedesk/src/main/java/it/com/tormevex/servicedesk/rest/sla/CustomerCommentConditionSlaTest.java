/*
 * Integration tests for an SLA metric built from an issue-created condition, an empty list and a
 * comment-by-customer condition. The tests expect its goal to close when the reporter, a shared
 * participant or an organization member comments, and to stay open when an agent comments. Setup
 * signs the clients in as the admin and creates the metric on the project. It then raises a
 * request as the reporter and keeps its key. Each case runs twice: with off-thread completion
 * events on, the goal check is retried; with that flag disabled, the check runs once right after
 * the comment.
 */
package it.com.tormevex.servicedesk.rest.sla;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.data.model.request.RequestType;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerOrganizationFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.SLAIssueClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalView;
import com.atlassian.servicedesk.webtest.json.models.sla.SLAIssueResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricConfigRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;
import io.atlassian.fugue.hamcrest.OptionMatchers;

import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.retry.RetryAssert;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;
import it.com.tormevex.servicedesk.util.sla.ConditionMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

/**
 * Integration tests for SLA
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class CustomerCommentConditionSlaTest extends BaseServiceDeskIntegrationTest {
    /**
     * Used both when naming the created metric and when picking its goal view from the issue SLA
     * response, so the two must match.
     */
    private static final String CUSTOMER_COMMENT_METRIC = "Customer Comment Metric";

    /**
     * Enables the customer organization group participants flag once around the whole class rather
     * than per test.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS())));

    /**
     * Enables off-thread completion events for each test; the tests ending in
     * "_with_off_thread_feature_off" disable it after the test has started.
     */
    @Rule
    public TestRule rule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS()));

    private final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private final ShareParticipantsResourceClient shareParticipantsClient = backdoor.shareParticipantsClient();
    private final ServiceDeskAgentSlaClient slaAgentClient = backdoor.serviceDeskAgentSlaClient();
    private final SLAIssueClient slaIssueClient = backdoor.slaIssueClient();

    /**
     * Instance fixtures; the admin creates the project and owns the metric, and the other three
     * users act as commenters.
     */
    @Fixture
    private UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private UserFixture reporter = UserFixture.createUser().build();
    @Fixture
    private UserFixture participant = UserFixture.createUser().build();
    @Fixture
    private UserFixture organizationMember = UserFixture.createUser().build();

    /**
     * Only the admin holds AGENT; reporter, participant and organization member join as customers.
     */
    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(reporter, UserRole.CUSTOMER)
            .withUser(participant, UserRole.CUSTOMER)
            .withUser(organizationMember, UserRole.CUSTOMER)
            .build();

    /**
     * The organization holds the reporter and the organization member but not the participant, so
     * the participant reaches the request only through direct sharing.
     */
    @Fixture
    private CustomerOrganizationFixture organization = CustomerOrganizationFixture.newOrganization()
            .project(project)
            .user(reporter)
            .user(organizationMember)
            .build();

    private String issueKey;

    @Before
    public void setup() {
        this.issueKey = null;

        slaIssueClient.asUser((UserResponse) admin.get());
        shareParticipantsClient.asUser((UserResponse) admin.get());
        slaAgentClient.asUser((UserResponse) admin.get());
        // The metric is created before the request is raised, so the new issue already falls under
        // it when its issue-created condition occurs.
        createSLA();

        // The request is raised as the reporter with the "Get IT help" type and no field values;
        // the key it returns is shared by every test.
        customerRequestClient.loginAs(((UserResponse) reporter.get()).getUsername());
        this.issueKey = customerRequestClient.createRequestByRequestType((ProjectResponse) project.get(), RequestType.GET_IT_HELP.getName(), Collections.emptyMap())
                .getIssueKey();
    }


    @Test
    public void reporterCommentTriggersCustomerCommentCondition() throws InterruptedException {
        customerRequestClient.commentRequest(issueKey, "reporter comment", true);
        // Retried because, with off-thread completion events, the SLA update may land after the
        // comment call returns.
        assertionWithRetry(() -> validateCustomerCommentConditionGoalMet(true));
    }

    @Test
    public void reporterCommentTriggersCustomerCommentCondition_with_off_thread_feature_off() {
        // With the flag off, the check below runs once with no retry, so the SLA is expected to be
        // updated by the time the comment call returns.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());

        customerRequestClient.commentRequest(issueKey, "reporter comment", true);

        validateCustomerCommentConditionGoalMet(true);
    }

    @Test
    public void participantCommentTriggersCustomerCommentCondition() throws InterruptedException {
        // Shared as the admin first, then the client logs in as the participant to comment.
        shareParticipantsClient.shareWithParticipants(issueKey, Lists.newArrayList(participant));
        customerRequestClient.loginAs(((UserResponse) participant.get()).getUsername());
        customerRequestClient.commentRequest(issueKey, "participant comment", true);
        assertionWithRetry(() -> validateCustomerCommentConditionGoalMet(true));
    }

    @Test
    public void participantCommentTriggersCustomerCommentCondition_with_off_thread_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());

        shareParticipantsClient.shareWithParticipants(issueKey, Lists.newArrayList(participant));
        customerRequestClient.loginAs(((UserResponse) participant.get()).getUsername());

        customerRequestClient.commentRequest(issueKey, "participant comment", true);
        validateCustomerCommentConditionGoalMet(true);
    }

    @Test
    public void organizationMemberCommentTriggersCustomerCommentCondition() throws InterruptedException {
        // Shares the request with the whole organization; the member then comments under their own
        // login.
        shareParticipantsClient.shareWithOrganizations(issueKey, Lists.newArrayList(organization));
        customerRequestClient.loginAs(((UserResponse) organizationMember.get()).getUsername());
        customerRequestClient.commentRequest(issueKey, "organization member comment", true);
        assertionWithRetry(() -> validateCustomerCommentConditionGoalMet(true));
    }

    @Test
    public void organizationMemberCommentTriggersCustomerCommentCondition_with_off_thread_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());

        shareParticipantsClient.shareWithOrganizations(issueKey, Lists.newArrayList(organization));
        customerRequestClient.loginAs(((UserResponse) organizationMember.get()).getUsername());

        customerRequestClient.commentRequest(issueKey, "organization member comment", true);
        validateCustomerCommentConditionGoalMet(true);
    }

    @Test
    public void agentCommentDoesNotTriggerCustomerCommentCondition() throws InterruptedException {
        // The admin holds the AGENT role, so this comment is expected to leave the goal open, yet
        // not failed.
        customerRequestClient.loginAs(((UserResponse) admin.get()).getUsername());
        customerRequestClient.commentRequest(issueKey, "agent comment", true);
        assertionWithRetry(() -> validateCustomerCommentConditionGoalMet(false));
    }

    @Test
    public void agentCommentDoesNotTriggerCustomerCommentCondition_with_off_thread_feature_off() {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());

        customerRequestClient.loginAs(((UserResponse) admin.get()).getUsername());
        customerRequestClient.commentRequest(issueKey, "agent comment", true);
        validateCustomerCommentConditionGoalMet(false);
    }

    /**
     * RetryAssert takes a function returning a value, so the Runnable is wrapped to return Unit;
     * 10 and 5L are passed as its retry settings.
     */
    private void assertionWithRetry(final Runnable assertionCode){
        RetryAssert.assertionWithRetry(() -> {assertionCode.run(); return Unit.Unit();}, 10, 5L);
    }

    private void validateCustomerCommentConditionGoalMet(boolean goalMet) {
        // Takes the right side of the client's result and casts it; any other outcome makes the
        // call fail here.
        final SLAIssueResponse slaIssueResponse = (SLAIssueResponse) slaIssueClient.getIssueSLA(issueKey).right().get();
        // Looks for the first goal view whose metric name matches CUSTOMER_COMMENT_METRIC; if none
        // matches, the Option is empty.
        final Option<GoalView> goalViewOption =
                Option.fromOptional(slaIssueResponse.getGoalViews().stream().filter(g -> CUSTOMER_COMMENT_METRIC.equals(g.getMetricName())).findFirst());

        // Fails with a readable message when the metric's view is missing, before get() is called
        // on an empty Option.
        MatcherAssert.assertThat("goal has returned a valid view value", goalViewOption, OptionMatchers.isSome(CoreMatchers.anything()));

        final GoalView goalView = goalViewOption.get();
        // Closed must equal the expectation: true after a customer comment, false after an agent
        // comment.
        MatcherAssert.assertThat("goal is closed", goalView.isClosed(), Is.is(goalMet));
        // The goal must not have failed in either case; the two-hour goal is expected not to be
        // breached while the test runs.
        MatcherAssert.assertThat("goal has succeeded", goalView.isFailed(), Is.is(false));
    }

    private TimeMetricEntry createSLA() {
        // Built from the two conditions below, with an empty list between them.
        TimeMetricDefinitionRequest timeMetricDefinitionRequest = new TimeMetricDefinitionRequest(
                ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_ISSUE_CREATED),
                new ArrayList<>(),
                ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_COMMENT_BY_CUSTOMER)
        );

        // goal duration of two hours, in milliseconds
        List<GoalRequest> goalRequests = Lists.newArrayList(
                new GoalRequest(Option.none(), "project = " + ((ProjectResponse) project.get()).getProjectKey(), Option.some(7200000L), Option.none(), false),
                new GoalRequest(Option.none(), "", Option.none(), Option.none(), true)
        );

        // Pairs the definition with a copy of the two goals: a two-hour goal limited to this
        // project by JQL, and one with empty JQL, no duration and its flag true.
        MetricConfigRequest metricConfigRequest = new MetricConfigRequest(
                Option.some(timeMetricDefinitionRequest),
                Option.some(Lists.newArrayList(goalRequests))
        );

        // No id is given, so the name and configuration fully describe the new metric.
        MetricRequest metricRequest = new MetricRequest(Option.none(), Option.some(CUSTOMER_COMMENT_METRIC), Option.some(metricConfigRequest));

        // The metric is created under the project key as the admin the SLA client signed in as
        // during setup; a null result stops setup.
        TimeMetricEntry timeMetricEntry = slaAgentClient.createTimeMetric(((ProjectResponse) project.get()).getProjectKey(), metricRequest);
        Assert.assertNotNull("Failed to create time metric", timeMetricEntry);
        return timeMetricEntry;
    }

}
