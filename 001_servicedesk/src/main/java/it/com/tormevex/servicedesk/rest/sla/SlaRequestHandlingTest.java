/*
 * Integration tests that change one service desk issue over REST and check the resulting cycles of
 * its "Multiple SLA" field through the SLA field value client. Before each test the rule chain
 * restores a dataset and enables three feature flags; some tests then switch flags off at site
 * level before acting. A single transition that sets both assignee and resolution should complete
 * a cycle with zero elapsed time while both SLA flags are on, and should leave a running cycle
 * when either is off. A second path assigns, unassigns and resolves in separate requests, checking
 * start, pause and stop in turn.
 */
package it.com.tormevex.servicedesk.rest.sla;

import com.atlassian.jira.rest.api.issue.FieldOperation;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.webtest.client.SLAFieldValueClient;
import com.atlassian.servicedesk.webtest.json.models.CompleteCycleResponse;
import com.atlassian.servicedesk.webtest.json.models.OngoingCycleResponse;
import com.atlassian.servicedesk.webtest.json.models.SLAValueResponse;
import com.google.common.collect.Iterables;

import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Sets.newHashSet;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED;
import static it.com.tormevex.servicedesk.data.restore.SlaRequestHandlingDataset.INSTANCE;
import static it.com.tormevex.servicedesk.util.retry.RetryAssert.assertionWithRetry;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.Matchers.both;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.collection.IsEmptyCollection.empty;
import static org.junit.Assert.assertThat;

@Category(CanAffectOtherTests.class)
public class SlaRequestHandlingTest extends BaseServiceDeskIntegrationTest {

    /**
     * The one issue every test acts on and reads SLA values for; it must exist in the restored
     * dataset.
     */
    private static final String ISSUE_KEY = "TEST-12";
    /**
     * Custom field name that getSlaValue matches exactly against each SLA returned for the issue.
     */
    private static final String MULTIPLE_SLA = "Multiple SLA";
    private static final String WALDO_USERNAME = "waldo";
    private static final String FIXED_RESOLUTION = "Fixed";
    /**
     * Workflow transition id, kept as a string because it is passed to ResourceRef.withId.
     */
    private static final String DONE_ACTION_ID = String.valueOf(61);
    /**
     * 7,200,000 ms, the goal time a completed cycle must report and the upper bound for remaining
     * time on a running cycle.
     */
    private static final long TWO_HOURS = TimeUnit.HOURS.toMillis(2);
    /**
     * 120,000 ms of tolerance: a running cycle may show up to this much elapsed time, so remaining
     * time may drop to 7,080,000 ms.
     */
    private static final long TWO_MINUTES_MILLIS = MINUTES.toMillis(2);

    /**
     * The data restore rule is outermost, so the dataset is in place before the flags are enabled
     * and the flag rules wrap each test inside it; a test that disables a flag does so after these
     * rules have enabled it.
     */
    @Rule
    public TestRule testRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, INSTANCE))
            .around(new FeatureFlagRule(backdoor.getTestkit(), newHashSet(
                    SLA_ONLY_PAUSE_WHEN_STARTED(),
                    SLA_IMPROVED_REQUEST_HANDLING()
            )))
            .around(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), newHashSet(
                    OFF_THREAD_ON_COMPLETION_EVENTS()
            )));

    /**
     * Created anew for each test in setup; every SLA read in this class goes through it.
     */
    private SLAFieldValueClient slaFieldValueClient;

    @Before
    public void setup() {
        this.slaFieldValueClient = new SLAFieldValueClient(environmentData());
        this.slaFieldValueClient.as("admin", "admin");
    }

    /**
     * Sends transition, assignee and resolution in one update request, so the SLA sees start and
     * stop conditions from the same change; any status other than 204 fails the test at once.
     */
    private void performTransitionToDone() {
        ResourceRef transition = ResourceRef.withId(DONE_ACTION_ID);
        ResourceRef assignee = ResourceRef.withName(WALDO_USERNAME);
        ResourceRef resolution = ResourceRef.withName(FIXED_RESOLUTION);

        IssueUpdateRequest updateRequest = new IssueUpdateRequest()
                .transition(transition)
                .fields(new IssueFields().assignee(assignee).resolution(resolution));

        Response response = backdoor.issueClient().transition(ISSUE_KEY, updateRequest);
        assertThat("Expect a 204 response if success", response.statusCode, is(204));
    }

    /**
     * Keeps only SLA entries whose custom field name equals the given name, using null-safe string
     * comparison. getOnlyElement throws when no entry or more than one entry matches, so the field
     * must appear exactly once.
     */
    private SLAValueResponse getSlaValue(String customFieldName) {
        List<SLAValueResponse> sla = slaFieldValueClient.getFieldSla(ISSUE_KEY)
                .stream()
                .filter(result -> StringUtils.equals(customFieldName, result.getCustomFieldName()))
                .collect(Collectors.toList());
        return Iterables.getOnlyElement(sla);
    }

    @Test
    public void resolve_and_assign_issue_and_sla_should_start_stop_immediately() {
        performTransitionToDone();

        // Polled through retryAssertions while the off-thread flag stays enabled; the test with
        // that flag disabled checks the same state only once.
        retryAssertions(this::assertSlaCompletedImmediately);
    }

    @Test
    public void resolve_and_assign_issue_and_sla_should_start_stop_immediately_off_thread_feature_off()
    {
        // Turns off a flag the rule chain enabled for this test; the expected outcome stays a
        // completed cycle, so this flag does not change the result of the combined transition.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.OFF_THREAD_ON_COMPLETION_EVENTS());
        performTransitionToDone();

        assertSlaCompletedImmediately();
    }

    @Test
    public void resolve_and_assign_issue_and_sla_should_start_stop_immediately_pause_only_start_feature_off()
    {
        // Switching off either SLA flag changes the expectation from a completed cycle to a
        // running, unpaused one.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED());
        performTransitionToDone();

        retryAssertions(this::assertSlaStartedNotCompleted);
    }

    @Test
    public void resolve_and_assign_issue_and_sla_should_start_stop_immediately_request_handling_feature_off()
    {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING());
        performTransitionToDone();

        retryAssertions(this::assertSlaStartedNotCompleted);
    }

    @Test
    public void resolve_and_assign_issue_and_sla_should_start_stop_immediately_when_pause_only_start_and_request_handling_feature_off()
    {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED());
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING());
        performTransitionToDone();

        retryAssertions(this::assertSlaStartedNotCompleted);
    }

    @Test
    public void sla_should_start_pause_stop_on_seperate_events()
    {
        // Runs the three-step start, pause and stop sequence with all rule-enabled flags on.
        executeTestStartPauseStopSla();
    }

    @Test
    public void sla_should_start_pause_stop_on_seperate_events_when_pause_only_start_and_request_handling_feature_off()
    {
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_ONLY_PAUSE_WHEN_STARTED());
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.SLA_IMPROVED_REQUEST_HANDLING());
        // The same sequence is expected to give the same states when both SLA flags are off,
        // unlike the single combined transition.
        executeTestStartPauseStopSla();
    }

    /**
     * Expected state after the combined transition: no running cycle, and exactly one completed
     * cycle that met its goal.
     */
    private void assertSlaCompletedImmediately()
    {
        final SLAValueResponse slaValue = getSlaValue(MULTIPLE_SLA);
        assertThat("Should not have any ongoing SLA cycle, as the transition would have put into STOP state",
                slaValue.getOngoingCycle(), nullValue());
        final List<CompleteCycleResponse> completeCycles = slaValue.getCompleteCycles();
        assertThat("Expected to contain a single complete cycle", completeCycles, hasSize(1));
        final CompleteCycleResponse completeCycleResponse = getOnlyElement(completeCycles);
        assertThat("Complete cycle is not breached", completeCycleResponse.getBreached(), is(false));
        assertThat("Complete cycle has succeeded", completeCycleResponse.getSucceeded(), is(true));
        // Zero elapsed time follows from the cycle starting and stopping on the same update.
        assertThat("Complete cycle had no elapsed time", completeCycleResponse.getElapsedTime(), is(0L));
        assertThat("Complete cycle had expected goal time", completeCycleResponse.getGoalTime(), is(TWO_HOURS));
    }

    /**
     * Expected state when the combined transition only starts the SLA: no completed cycles and one
     * running cycle.
     */
    private void assertSlaStartedNotCompleted()
    {
        final SLAValueResponse slaValue = getSlaValue(MULTIPLE_SLA);
        assertThat("SLA has no completed cycles", slaValue.getCompleteCycles(), empty());
        assertThat("Should have an ongoing SLA cycle, as the transition would have put into START state",
                slaValue.getOngoingCycle(), notNullValue());
        final OngoingCycleResponse ongoingCycleResponse = slaValue.getOngoingCycle();
        assertThat("Ongoing cycle is not breached", ongoingCycleResponse.getBreached(), is(false));
        assertThat("Ongoing cycle is not paused", ongoingCycleResponse.getPaused(), is(false));
        // Bounds allow for the time between the transition and this read, including retries:
        // elapsed from 0 to 120,000 ms, remaining from 7,080,000 to 7,200,000 ms.
        assertThat("Ongoing cycle has expected elapsed time range", ongoingCycleResponse.getElapsedTime(),
                both(greaterThanOrEqualTo(0L))
                        .and(lessThanOrEqualTo(TWO_MINUTES_MILLIS)));
        assertThat("Ongoing cycle has expected remaining time range", ongoingCycleResponse.getRemainingTime(),
                both(lessThanOrEqualTo(TWO_HOURS))
                        .and(greaterThanOrEqualTo((TWO_HOURS - TWO_MINUTES_MILLIS))));
    }

    /**
     * The issue moves through three states in order, and each step is confirmed by polling before
     * the next request, so a later update never overlaps an SLA state that has not yet been
     * recorded.
     */
    private void executeTestStartPauseStopSla()
    {
        // Setting an assignee is expected to start a running, unpaused cycle.
        backdoor.issueClient().update(ISSUE_KEY, new IssueUpdateRequest()
            .fields(new IssueFields()
                .assignee(ResourceRef.withName(WALDO_USERNAME))));

        retryAssertions(() -> {
            final SLAValueResponse slaValue = getSlaValue(MULTIPLE_SLA);

            assertThat("SLA has no completed cycles", slaValue.getCompleteCycles(), empty());
            assertThat("Should have an ongoing SLA cycle", slaValue.getOngoingCycle(), notNullValue());

            final OngoingCycleResponse ongoingCycleResponse = slaValue.getOngoingCycle();
            assertThat("Ongoing cycle is not paused", ongoingCycleResponse.getPaused(), is(false));
        });

        // Clearing the assignee with a set-to-null operation is expected to pause the running
        // cycle rather than end it.
        backdoor.issueClient().update(ISSUE_KEY, new IssueUpdateRequest()
                .update("assignee", new FieldOperation("set", null)));

        retryAssertions(() -> {
            final SLAValueResponse slaValue = getSlaValue(MULTIPLE_SLA);

            assertThat("SLA has no completed cycles", slaValue.getCompleteCycles(), empty());
            assertThat("Should have an ongoing SLA cycle", slaValue.getOngoingCycle(), notNullValue());

            final OngoingCycleResponse ongoingCycleResponse = slaValue.getOngoingCycle();
            assertThat("Ongoing cycle is now paused", ongoingCycleResponse.getPaused(), is(true));
        });

        // Resolves without an assignee; unlike performTransitionToDone, the response status is not
        // checked here and only the polled SLA state is asserted.
        backdoor.issueClient().transition(ISSUE_KEY, new IssueUpdateRequest()
            .transition(ResourceRef.withId(DONE_ACTION_ID))
            .fields(new IssueFields().resolution(ResourceRef.withName(FIXED_RESOLUTION))));

        retryAssertions(() -> {
            final SLAValueResponse slaValue = getSlaValue(MULTIPLE_SLA);

            assertThat("No ongoing cycle as finished", slaValue.getOngoingCycle(), nullValue());
            // A single completed cycle confirms that start, pause and stop all belong to one
            // cycle.
            assertThat("Expected to contain a single complete cycle", slaValue.getCompleteCycles(), hasSize(1));
        });
    }

    /**
     * Adapts a void block of assertions to assertionWithRetry, which takes a value-returning
     * function, by returning Unit after the block runs; the two numeric arguments set its retry
     * behaviour.
     */
    private static void retryAssertions(Runnable runnable)
    {
        Unit unit = assertionWithRetry(() -> {
            runnable.run();
            return Unit.Unit();
        }, 10, 5L);

        // Unit has a single value, so this only confirms that assertionWithRetry returned normally
        // after the assertions passed.
        assertThat("Unit is a unit alright!!", unit, is(Unit.Unit()));
    }
}
