/*
 * Integration tests that restore an SLA data set, reindex it, and run JQL searches on the "Time to
 * resolution" and "Time to leave To Do status" SLA fields. Where clauses are checked against exact
 * result sets, and order-by clauses against exact result order. The two test methods call this
 * class's overrides of the base class's testWhereClauses and testOrderByClauses. The where test
 * adds two new requests through createQuickTask and createDetailedTask. It moves the DOG goals
 * between two calendars with createGoalsRequestWithNewCalendar and runConsistencyTask, and turns
 * on a site feature flag that cleanupAfterTest resets after each test.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.functest.framework.FuncTestRuleChain;
import com.atlassian.jira.functest.framework.LoginAs;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.webtest.client.sla.GoalClient;
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalsRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.consistency.SlaConsistencyDataResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.workinghours.Calendar;
import it.com.tormevex.servicedesk.client.workinghours.CalendarClient;
import it.com.tormevex.servicedesk.client.workinghours.WorkingTime;
import it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet;
import it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet.SlaDatasetProject;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet.BOB;
import static it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet.CARRIE;
import static it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet.SlaDatasetProject.COW;
import static it.com.tormevex.servicedesk.data.restore.SlaSearcherDataSet.SlaDatasetProject.DOG;
import static org.apache.commons.lang.RandomStringUtils.randomAscii;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

//Tests for jql that uses 'where' and 'order by' clause for SLA custom fields
@Category (CanAffectOtherTests.class)
@LoginAs (user="admin")
public class SlaCustomFieldWhereOrderByQueriesTest extends AbstractServiceDeskCustomFieldSearcherTest
{

    // 50000 days is 1,200,000 hours. The bounds built from it lie far beyond any SLA value in the
    // data set, so comparisons against them split the results only by sign or match everything.
    private static final long LARGE_NUMBER_OF_HOURS = TimeUnit.DAYS.toHours(50000);

    // Site-wide feature flag that the where and order-by tests turn on and off. Per-user results
    // differ while it is on, so cleanupAfterTest resets it.
    private final static FeatureFlag SLA_JQL_SECURITY_FLAG = FeatureFlag.featureFlag("sd.sla.agent.jql.security.restricted");
    // Start and end of each working day, in milliseconds from midnight: 0 and 86,400,000. Together
    // they make every working time below cover the full 24 hours.
    private static final long ZERO = TimeUnit.HOURS.toMillis(0);
    private static final long TWENTY_FOUR = TimeUnit.HOURS.toMillis(24);
    // Monday through Sunday in index order 0 to 6, each enabled for the whole day. The
    // calendar-hours test picks single entries by index from this list to build a calendar that
    // skips today.
    private static final List<WorkingTime> WORKING_TIMES = ImmutableList.of(
            WorkingTime.builder().setWeekday ("monday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("tuesday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("wednesday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("thursday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("friday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("saturday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build(),
            WorkingTime.builder().setWeekday ("sunday").setStart (ZERO).setEnd(TWENTY_FOUR).setDisabled (false).build()
    );

    // The data restore wraps the reindex, so the SLA data set is loaded first and then indexed.
    // The searches depend on that index, and they would see stale or missing data if the order
    // were reversed.
    @Rule
    public TestRule testRule = FuncTestRuleChain.forTest(this)
            .around(new ServiceDeskDataRestoreRule(this, SlaSearcherDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(this));

    // Runs even when a test fails part-way, so a flag left enabled by a failing assertion does not
    // change the results of later tests on the same site.
    @After
    public void cleanupAfterTest()
    {
        // Resetting returns the flag to its site default. That differs from the explicit disable
        // calls in the tests, which force it off.
        serviceDeskBackdoor.darkFeatures().resetForSite(SLA_JQL_SECURITY_FLAG);
    }

    // Delegates to the overridden where-clause checks below. The name ties this run to the
    // Lucene-backed search path.
    @Test
    public void testSlaWhereClausesForLucene()
    {
        testWhereClauses();
    }

    // Delegates to the overridden order-by checks below.
    @Test
    public void testSlaOrderByClausesForLucene()
    {
        testOrderByClauses();
    }

    // Checks run in sequence against shared state. The two issues created part-way appear in every
    // later expected list, and the goal calendars changed near the end stay changed for the
    // security-flag checks. Reordering the blocks changes the expected results.
    @Override
    protected void testWhereClauses()
    {
        //is breached
        String breachedFunctionName = "breached()";
        // DOG-1 to DOG-13 are split by breached(). The "=" and "!=" lists together cover all
        // thirteen with no overlap. Each of the next two queries adds an issuekey filter that
        // removes keys from one side only.
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s", DOG.getProjectKey(), breachedFunctionName), "DOG-1", "DOG-2", "DOG-3", "DOG-4", "DOG-8", "DOG-9", "DOG-11", "DOG-12");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), breachedFunctionName), "DOG-13", "DOG-10", "DOG-7", "DOG-6", "DOG-5");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s and issuekey != DOG-1", DOG.getProjectKey(), breachedFunctionName), "DOG-2", "DOG-3", "DOG-4", "DOG-8", "DOG-9", "DOG-11", "DOG-12");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s and issuekey not in (DOG-13, DOG-10)", DOG.getProjectKey(), breachedFunctionName), "DOG-7", "DOG-6", "DOG-5");

        //ever breached
        String everBreachedFunctionName = "everBreached()";
        // everBreached() also matches DOG-7, which breached() does not. DOG-7 is completed (see
        // completed() below), so a goal breached before completion still counts as ever breached.
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s", DOG.getProjectKey(), everBreachedFunctionName), "DOG-1", "DOG-2", "DOG-3", "DOG-4", "DOG-7", "DOG-8", "DOG-9", "DOG-11", "DOG-12");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), everBreachedFunctionName), "DOG-13", "DOG-10", "DOG-6", "DOG-5");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s and issuekey not in (DOG-1, DOG-2)", DOG.getProjectKey(), everBreachedFunctionName), "DOG-3", "DOG-4", "DOG-7", "DOG-8", "DOG-9", "DOG-11", "DOG-12");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s and issuekey != DOG-10", DOG.getProjectKey(), everBreachedFunctionName), "DOG-13", "DOG-6", "DOG-5");

        //Create new requests that are not breached: one running, one paused
        final String newAssignedNotBreachedIssueKey = createQuickTask("admin", DOG, randomAscii(10), some(BOB));
        // The quick task is assigned to BOB, and the detailed task is left unassigned with a
        // description. Later assertions show the assigned one running and the unassigned one
        // paused. Both get random ASCII summaries, so only their returned keys identify them.
        final String newUnassignedNotBreachedIssueKey = createDetailedTask("admin", DOG, randomAscii(10), randomAscii(100), none());
        // Both new issues are neither breached nor ever breached, so they join only the "!=" side
        // of the earlier queries.
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), breachedFunctionName), "DOG-13", "DOG-10", "DOG-7", "DOG-6", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), everBreachedFunctionName), "DOG-13", "DOG-10", "DOG-6", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        //state test function
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s", DOG.getProjectKey(), "running()"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        // The running, paused and completed sets split all fifteen DOG issues with no overlap.
        // Each "!=" query below returns exactly the other two sets. The final OR query is the same
        // as "!= running()".
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s", DOG.getProjectKey(), "paused()"), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = %s", DOG.getProjectKey(), "completed()"), "DOG-10", "DOG-7", "DOG-6");
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), "running()"), "DOG-13", "DOG-10", "DOG-7", "DOG-6", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), "paused()"), "DOG-12", "DOG-11", "DOG-10", "DOG-9", "DOG-8", "DOG-7", "DOG-6", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != %s", DOG.getProjectKey(), "completed()"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and (\"Time to resolution\" = %s or \"Time to resolution\" = %s)", DOG.getProjectKey(), "paused()", "completed()"), "DOG-13", "DOG-10", "DOG-7", "DOG-6", "DOG-5", newUnassignedNotBreachedIssueKey);

        //time test function
        String timeComparTemplate = "project = %s and \"Time to resolution\" %s %s";

        // A bare duration compares against remaining time. Only the two paused 3h issues match
        // exactly, and DOG-5 is the only one at exactly 8h.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", "3h"), "DOG-13", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", "8h"), "DOG-5");
        // IN with a list matches any listed value. 2h and 9h match nothing, so "(3h, 2h, 9h)"
        // returns the same issues as "= 3h".
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "IN", "(8h)"), "DOG-5");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "IN", "(3h, 8h)"), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "IN", "(3h, 2h, 9h)"), "DOG-13", newUnassignedNotBreachedIssueKey);
        // "!=" and NOT IN never return the completed issues DOG-10, DOG-7 and DOG-6. An SLA that
        // has finished takes part in no remaining-time comparison, whether equal or unequal.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", "3h"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", "8h"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "NOT IN", "(8h)"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "NOT IN", "(3h, 8h)"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "NOT IN", "(3h, 2h, 9h)"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);

        //remaining test function
        String remainingFunctionName = "remaining(%s)";

        // remaining(x) gives the same results as the bare duration. Its argument may be unquoted
        // or in double quotes, and single quotes work too in later checks.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(remainingFunctionName, "3h")), "DOG-13", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(remainingFunctionName, "\"3h\"")), "DOG-13", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(remainingFunctionName, "3h")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(remainingFunctionName, "\"3h\"")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);

        // No issue has exactly zero remaining, so "=" returns nothing. "!=" returns every
        // non-completed issue.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(remainingFunctionName, "0")));
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(remainingFunctionName, "0")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        // Each of these is rejected with HTTP 400. The rejected forms are a number other than zero
        // with no unit (100), a non-numeric unit string, an asterisk-prefixed value, and a seconds
        // unit (55s). Minute and hour units and plain "0" are accepted elsewhere.
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(remainingFunctionName, "100")), 400);
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(remainingFunctionName, "\"hh\"")), 400);
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "=", "\"*444hh\""), 400);
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(remainingFunctionName, "55s")), 400);

        //comparison operators
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", "0"), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, "0")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, "2h30m")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // The assigned new issue is still included above 2h58m but drops out at "> 180m" and "<
        // 180m" includes it. Its running clock therefore sits between 2h58m and 3h. The paused
        // DOG-13 and new unassigned issue stay at exactly 3h, which the ">=" checks below confirm.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, "2h58m")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, "180m")), "DOG-5");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, "\'3h30m\'")), "DOG-5");
        // Nothing is above 8h, and ">= 8h" below returns DOG-5, so 8h is the largest remaining
        // value in DOG.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", "8h"));

        //negative and mixed hour/minute values
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format("-%dh", LARGE_NUMBER_OF_HOURS)), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(remainingFunctionName, String.format("\"-%dh\"", LARGE_NUMBER_OF_HOURS))), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // A leading minus binds only to the hours term. "-1h300m" is -60 + 300 = 240 minutes (4h),
        // so only DOG-5 (8h) is above it. "-1h-300m" is -60 - 300 = -360 minutes (-6h), so every
        // non-negative issue is above it.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", "-1h300m"), "DOG-5");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", "-1h-300m"), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        // ">= 0" returns the same set as "> 0", because no issue has exactly zero remaining.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", "0"), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(remainingFunctionName, "0")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(remainingFunctionName, "2h58m")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // At ">= 180m" the running assigned issue, just under 3h, drops out, while the paused 3h
        // issues stay. "'3h1m'" then leaves only DOG-5.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(remainingFunctionName, "180m")), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(remainingFunctionName, "\'3h1m\'")), "DOG-5");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", "8h"), "DOG-5");

        // The breached running issues DOG-1 to DOG-4, DOG-8, DOG-9, DOG-11 and DOG-12 are the only
        // ones with negative remaining time. Each "< 0" form returns exactly them.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "0"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(remainingFunctionName, "0")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(remainingFunctionName, "2h30m")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "\"180m\""), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        // "< 181m" takes in the paused 3h issues. "< 8h" still excludes DOG-5, which is exactly
        // 8h, and "< 8h1m" includes it.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "181m"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(remainingFunctionName, "\"8h\"")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(remainingFunctionName, "\"8h1m\"")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // The breached issues are more than 8h overdue, since "< -8h" still returns all eight. "<
        // -1h300m" (4h) returns all except DOG-5. "< -1h-300m" (-6h) returns only the breached
        // ones.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "-8h"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(remainingFunctionName, "-8h")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "-1h300m"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", "-1h-300m"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");

        // "<= 0" returns the same issues as "< 0", so no issue sits at exactly zero. "<= 179m"
        // stays below the running new issue's value of just under 3h, which "<= 3h" includes.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", "0"), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(remainingFunctionName, "'0'")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(remainingFunctionName, "179m")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", "3h"), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // "7h58m" is below DOG-5's 8h, and "'8h'" with "<=" is the first bound that includes
        // DOG-5.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(remainingFunctionName, "\"7h58m\"")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(remainingFunctionName, "\'8h\'")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        //elapsed test function
        String elapsedFunctionName = "elapsed(%s)";

        // elapsed() compares against time used instead of time left. The two paused 3h issues and
        // DOG-5 have used none. The running assigned issue has used a little, so it is on the "!="
        // side. Quoted and unquoted zeros behave the same.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(elapsedFunctionName, "\"0\"")), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(elapsedFunctionName, "0")), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(elapsedFunctionName, "0")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(elapsedFunctionName, "'0'")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);

        // No issue has exactly 1h elapsed, so "=" is empty and "!=" returns every non-completed
        // issue.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(elapsedFunctionName, "1h")));
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(elapsedFunctionName, "\"1h\"")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        // elapsed() rejects a non-numeric string, a number other than zero with no unit (12), and
        // a seconds unit (55s), all with HTTP 400, the same as remaining().
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(elapsedFunctionName, "\"hh\"")), 400);
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "=", String.format(elapsedFunctionName, "12")), 400);
        assertSearchResponse(String.format(timeComparTemplate, DOG.getProjectKey(), "!=", String.format(elapsedFunctionName, "55s")), 400);

        //comparison operators
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, "'0'")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, "'1h'")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, String.format("'%dh'", LARGE_NUMBER_OF_HOURS))));

        // Worked values with the minus bound to hours only. "-1h1m" is -59m and "1h-100m" is -40m,
        // both below every elapsed value. "1h100m" is 160m, which only the breached issues exceed.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, "-1h1m")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, "\"1h-100m\"")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">", String.format(elapsedFunctionName, "\"1h100m\"")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");

        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, "'0'")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, "'1h'")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, String.format("'%dh'", LARGE_NUMBER_OF_HOURS))));

        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, "-1h1m")), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        // "1h-1m" is 59 minutes. The new running issue has used less than that, so only the
        // breached issues reach it.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, "\"1h-1m\"")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), ">=", String.format(elapsedFunctionName, "\"1h100m\"")), "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1");

        // Nothing is below zero elapsed, and below 1h leaves the paused issues, DOG-5 and the new
        // running issue. Below 1,200,000 hours matches every non-completed issue.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, "'0'")));
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, "'1h'")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, String.format("'%dh'", LARGE_NUMBER_OF_HOURS))), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        // "-1h240m" is 180 minutes and "1h100m" is 160 minutes. Both bounds fall below every
        // breached issue's elapsed time and above the others. "1h-100m" is -40 minutes, which
        // nothing is below.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, "-1h240m")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, "\"1h-100m\"")));
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<", String.format(elapsedFunctionName, "\"1h100m\"")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        // "<= 0" elapsed is the set whose clocks have not advanced. "-1h60m" also works out to 0
        // minutes and returns the same three issues. "-1h100m" (40 minutes) adds the new running
        // issue.
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(elapsedFunctionName, "'0'")), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(elapsedFunctionName, "'1h'")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(elapsedFunctionName, String.format("'%dh'", LARGE_NUMBER_OF_HOURS))), "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(elapsedFunctionName, "-1h60m")), "DOG-13", "DOG-5", newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format(timeComparTemplate, DOG.getProjectKey(), "<=", String.format(elapsedFunctionName, "\"-1h100m\"")), "DOG-13", "DOG-5", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        //op tests
        assertSearchContainsOnly("\"Time to resolution\" <= elapsed(\"0h\") and \"Time to resolution\" = paused() or \"Time to resolution\" = completed()",
                "DOG-13", "DOG-10", "DOG-7", "DOG-6", "DOG-5", "COW-2", newUnassignedNotBreachedIssueKey);

        // Running and under one hour left is the breached set across projects. No running issue
        // sits between 0 and 1h.
        assertSearchContainsOnly("\"Time to resolution\" = running() and \"Time to resolution\" < 1h",
                "PIG-1", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", "COW-1");

        // DOG-7 is the only issue where neither SLA is running: its resolution SLA is completed,
        // and its To Do SLA is not running.
        assertSearchContainsOnly("\"Time to leave To Do status\" != running() and \"Time to resolution\" != running()",
                "DOG-7");

        // The To Do SLA runs on the paused-resolution issues and on both new issues, all of which
        // have time left. The OR query then adds every breached issue.
        assertSearchContainsOnly("\"Time to leave To Do status\" = running() and \"Time to resolution\" > 0",
                "DOG-13", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);

        assertSearchContainsOnly("\"Time to leave To Do status\" = running() or \"Time to resolution\" < 0",
                "PIG-1", "DOG-13", "DOG-12", "DOG-11", "DOG-9", "DOG-8", "DOG-4", "DOG-3", "DOG-2", "DOG-1", "COW-1", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);


        //withinCalendarHours: goals first use a calendar that excludes today, then a 24/7 calendar
        final CalendarClient calendarClient = new CalendarClient(environmentData);
        final GoalClient goalClient = new GoalClient(environmentData);
        final SlaConsistencyTaskClient slaConsistencyTaskClient = new SlaConsistencyTaskClient(environmentData);
        goalClient.as("admin");
        slaConsistencyTaskClient.as("admin");

        // The calendar is tied to the DOG service desk through its context map. The seven full-day
        // working times make it a 24/7 calendar, so every moment counts as calendar hours.
        final Calendar calendarRequest = Calendar.builder()
                .setName ("Within 24/7 Calendar")
                .setTimezoneId ("Australia/Sydney")
                .setContext (Maps.newHashMap (ImmutableMap.of ("owner", "com.atlassian.servicedesk",
                        "serviceDeskId", String.valueOf (SlaDatasetProject.DOG.getServiceDeskId()))))
                .setWorkingTimes (Lists.newArrayList (WORKING_TIMES))
                .build();

        // The created calendar's returned id is what createGoalsRequestWithNewCalendar later
        // copies into each goal.
        final Calendar calendarWithin = calendarClient.create (calendarRequest);

        // Joda-Time numbers Monday as 1 through Sunday as 7, so today's entry in WORKING_TIMES
        // sits at index dayOfWeek - 1.
        int dayOfWeek = DateTime.now().getDayOfWeek();
        // Keeps a single weekday that is never today. For Friday to Sunday (5 to 7) it takes index
        // dayOfWeek - 2, the day before, so Saturday (6) gives index 4, Friday. For Monday to
        // Thursday (1 to 4) it takes dayOfWeek + 2, two days later, so Wednesday (3) gives index
        // 5, Saturday. Both branches stay within indexes 3 to 6.
        final Calendar updateRequest = Calendar.builder(calendarWithin)
                .setWorkingTimes (dayOfWeek > 4 ? Lists.newArrayList (ImmutableList.of (WORKING_TIMES.get (dayOfWeek - 2)))
                        : Lists.newArrayList (ImmutableList.of (WORKING_TIMES.get (dayOfWeek + 2))))
                .setName ("Not Within 24/7 Calendar")
                .build();

        // Builds from the first calendar's settings but is sent through create, not update, so
        // both calendars exist afterwards and the goals can be switched between them.
        final Calendar calendarNotWithin = calendarClient.create (updateRequest);

        // Points every time-to-resolution goal in DOG at the calendar that excludes today.
        // Existing SLA data is now stale, which runConsistencyTask checks before it recalculates.
        goalClient.updateAll(SlaDatasetProject.DOG.getProjectKey(), SlaDatasetProject.DOG.getTimeToResolutionTimeMetricId(), new GoalsRequest (createGoalsRequestWithNewCalendar (goalClient, SlaDatasetProject.DOG, calendarNotWithin)));

        // Expects 12 of 15 DOG issues to be outdated. Fifteen is DOG-1 to DOG-13 plus the two
        // issues created above.
        runConsistencyTask(slaConsistencyTaskClient, SlaDatasetProject.DOG, 12, 15);

        // With today outside calendar hours, every running issue matches "!=" and "=" matches
        // nothing. Paused and completed issues match neither side, as the OR queries that add them
        // show.
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != withinCalendarHours()", DOG.getProjectKey()), "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and (\"Time to resolution\" != withinCalendarHours() or \"Time to resolution\" = paused())", DOG.getProjectKey()), "DOG-13", "DOG-5", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and (\"Time to resolution\" != withinCalendarHours() or \"Time to resolution\" = completed())", DOG.getProjectKey()), "DOG-10", "DOG-7", "DOG-6", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != withinCalendarHours() and issuekey != DOG-12", DOG.getProjectKey()), "DOG-4", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = withinCalendarHours()", DOG.getProjectKey()));

        // Switches the same goals to the 24/7 calendar, which makes the data stale again and needs
        // a second consistency run.
        goalClient.updateAll(SlaDatasetProject.DOG.getProjectKey(), SlaDatasetProject.DOG.getTimeToResolutionTimeMetricId(), new GoalsRequest (createGoalsRequestWithNewCalendar (goalClient, SlaDatasetProject.DOG, calendarWithin)));

        runConsistencyTask(slaConsistencyTaskClient, SlaDatasetProject.DOG, 12, 15);

        // The running issues have moved from the "!=" side to the "=" side, while paused and
        // completed issues still appear only through their own OR clause.
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = withinCalendarHours()", DOG.getProjectKey()), "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and (\"Time to resolution\" = withinCalendarHours() or \"Time to resolution\" = paused())", DOG.getProjectKey()), "DOG-13", "DOG-5", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey, newUnassignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and (\"Time to resolution\" = withinCalendarHours() or \"Time to resolution\" = completed())", DOG.getProjectKey()), "DOG-10", "DOG-7", "DOG-6", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" = withinCalendarHours() and issuekey != DOG-12", DOG.getProjectKey()), "DOG-4", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9", newAssignedNotBreachedIssueKey);
        assertSearchContainsOnly(String.format("project = %s and \"Time to resolution\" != withinCalendarHours()", DOG.getProjectKey()));

        //results per user with the SLA jql security flag on and off
        serviceDeskBackdoor.darkFeatures().enableForSite(SLA_JQL_SECURITY_FLAG);
        assertSearchContainsOnlyAsUser(CARRIE, CARRIE, "\"Time to resolution\" = breached()");
        assertSearchContainsOnlyAsUser(BOB, BOB, "\"Time to resolution\" = breached()", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "DOG-9");
        assertSearchContainsOnlyAsUser("admin", "admin", "\"Time to resolution\" = breached()", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "COW-1", "PIG-1", "DOG-9");
        serviceDeskBackdoor.darkFeatures().disableForSite(SLA_JQL_SECURITY_FLAG);

        assertSearchContainsOnlyAsUser(CARRIE, CARRIE, "\"Time to resolution\" = breached()", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "COW-1", "PIG-1", "DOG-9");
        assertSearchContainsOnlyAsUser(BOB, BOB, "\"Time to resolution\" = breached()", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "COW-1", "PIG-1", "DOG-9");
        assertSearchContainsOnlyAsUser("admin", "admin", "\"Time to resolution\" = breached()", "DOG-4", "DOG-12", "DOG-3", "DOG-11", "DOG-2", "DOG-1", "DOG-8", "COW-1", "PIG-1", "DOG-9");
    }

    // ASC puts the most overdue running issues first, then the paused ones from least remaining
    // (DOG-13 at 3h) to most (DOG-5 at 8h), and the completed issues last. issuekey DESC breaks
    // ties among the completed issues: 10, 7, 6.
    @Override
    protected void testOrderByClauses()
    {
        // order by
        assertSearchContainsInOrder(
                String.format("project = %s ORDER BY \"Time to resolution\" ASC, issuekey DESC", DOG.getProjectKey()),
                "DOG-8", "DOG-11", "DOG-9", "DOG-1", "DOG-4", "DOG-12", "DOG-3", "DOG-2", "DOG-13", "DOG-5", "DOG-10", "DOG-7", "DOG-6");

        assertSearchContainsInOrder(
                String.format("project = %s and issuekey NOT IN (DOG-1, DOG-7, DOG-6) ORDER BY \"Time to resolution\" ASC", DOG.getProjectKey()),
                "DOG-8", "DOG-11", "DOG-9", "DOG-4", "DOG-12", "DOG-3", "DOG-2", "DOG-13", "DOG-5", "DOG-10");

        // Across all projects, COW-1 and PIG-1 fall among the breached DOG issues by their
        // remaining values. COW-2 comes last, after the completed DOG issues.
        assertSearchContainsInOrder(
                String.format("issuekey != DOG-13 ORDER BY \"Time to resolution\" ASC, issuekey DESC"),
                "DOG-8", "DOG-11", "PIG-1", "COW-1", "DOG-9", "DOG-1", "DOG-4", "DOG-12", "DOG-3", "DOG-2", "DOG-5", "DOG-10", "DOG-7", "DOG-6", "COW-2");

        // DESC reverses the SLA order, so completed issues lead, then DOG-5 (8h) before DOG-13
        // (3h), then the breached issues with the most overdue last.
        assertSearchContainsInOrder(
                String.format("project = %s ORDER BY \"Time to resolution\" DESC, issuekey DESC", DOG.getProjectKey()),
                "DOG-10", "DOG-7", "DOG-6", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-9", "DOG-1", "DOG-11", "DOG-8");

        assertSearchContainsInOrder(
                String.format("project = %s and issuekey NOT IN (DOG-1, DOG-7, DOG-6) ORDER BY \"Time to resolution\" DESC", DOG.getProjectKey()),
                "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-9", "DOG-11", "DOG-8");

        assertSearchContainsInOrder(
                String.format("issuekey != DOG-13 ORDER BY \"Time to resolution\" DESC, issuekey DESC"),
                "DOG-10", "DOG-7", "DOG-6", "COW-2", "DOG-5", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-9", "DOG-1", "COW-1", "PIG-1", "DOG-11", "DOG-8");

        // issuekey ASC breaks ties here, so the completed issues come out as DOG-6, DOG-7, DOG-10,
        // unlike the DESC tie-break above.
        String jqlOrderBy = String.format("project in (%s) ORDER BY \"Time to resolution\" DESC, issuekey ASC", DOG.getProjectKey() + ", " + COW.getProjectKey());

        // While the flag is on, issues whose SLA a user may not see are sorted as if they had no
        // value. They then follow only the issuekey ASC tie-break and come first. CARRIE's whole
        // list is in key order, and BOB's COW issues lead in key order ahead of the DOG issues in
        // SLA order.
        serviceDeskBackdoor.darkFeatures().enableForSite (SLA_JQL_SECURITY_FLAG);
        assertSearchContainsInOrderAsUser("admin", "admin", jqlOrderBy,
                "COW-2", "DOG-6", "DOG-7", "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-1", "DOG-9", "COW-1", "DOG-11", "DOG-8");

        assertSearchContainsInOrderAsUser(CARRIE, CARRIE, jqlOrderBy,
                "COW-1", "COW-2", "DOG-1", "DOG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13");

        assertSearchContainsInOrderAsUser(BOB, BOB, jqlOrderBy,
                "COW-1", "COW-2", "DOG-6", "DOG-7", "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-1", "DOG-9", "DOG-11", "DOG-8");

        serviceDeskBackdoor.darkFeatures().disableForSite (SLA_JQL_SECURITY_FLAG);

        // With the flag off, every user gets admin's order, the same as the enabled-flag admin
        // result.
        assertSearchContainsInOrderAsUser("admin", "admin", jqlOrderBy,
                "COW-2", "DOG-6", "DOG-7", "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-1", "DOG-9", "COW-1", "DOG-11", "DOG-8");

        assertSearchContainsInOrderAsUser(CARRIE, CARRIE, jqlOrderBy,
                "COW-2", "DOG-6", "DOG-7", "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-1", "DOG-9", "COW-1", "DOG-11", "DOG-8");

        assertSearchContainsInOrderAsUser(BOB, BOB, jqlOrderBy,
                "COW-2", "DOG-6", "DOG-7", "DOG-10", "DOG-5", "DOG-13", "DOG-2", "DOG-3", "DOG-12", "DOG-4", "DOG-1", "DOG-9", "COW-1", "DOG-11", "DOG-8");
    }

    // Creates a request with the detailed request type and a description, logged in with the user
    // name as both login and password. An empty field map is passed. It then assigns the issue
    // only when an assignee is present. Returns the new issue key, which is the only handle the
    // caller has on the issue.
    private String createDetailedTask(final String userAndPassword, final SlaDatasetProject project,
                                      final String summary, final String description, final Option<String> assignee)
    {
        final CustomerRequestClient customerRequestClient = serviceDeskBackdoor.customerRequestClient().loginAs(userAndPassword, userAndPassword);
        final CustomerRequestDTO response = customerRequestClient.createRequest(
                project.getServiceDeskId(),
                project.getDetailedRequestTypeId(),
                summary,
                Option.some(description),
                Collections.emptyMap());

        final String issueKey = response.getIssueKey();

        // Option.forEach runs the assignment once for some(user) and not at all for none(), so an
        // unassigned request is left as created.
        assignee.forEach((user) -> serviceDeskBackdoor.issues().assignIssue(issueKey, user));

        return issueKey;
    }

    // Same flow as createDetailedTask, but it uses the quick request type and sends no
    // description.
    private String createQuickTask(final String userAndPassword, final SlaDatasetProject project,
                                   final String summary, final Option<String> assignee)
    {
        final CustomerRequestClient customerRequestClient = serviceDeskBackdoor.customerRequestClient().loginAs(userAndPassword, userAndPassword);
        final CustomerRequestDTO response = customerRequestClient.createRequest(
                project.getServiceDeskId(),
                project.getQuickRequestTypeId(),
                summary,
                Option.none(),
                Collections.emptyMap());

        final String issueKey = response.getIssueKey();

        assignee.forEach((user) -> serviceDeskBackdoor.issues().assignIssue(issueKey, user));

        return issueKey;
    }

    //////////////Private methods
    private List<GoalRequest> createGoalsRequestWithNewCalendar (GoalClient goalClient, SlaDatasetProject slaDatasetProject, Calendar calendar)
    {
        return goalClient.getAllByMetric (slaDatasetProject.getProjectKey(), slaDatasetProject.getTimeToResolutionTimeMetricId()).stream()
                .map (response -> new GoalRequest(some (response.getId()), response.getJqlQuery(), some (response.getDuration()), some (calendar.getId()), response.isDefaultGoal()))
                .collect(Collectors.toList());
    }

    // Asserts the project is stale, with the given outdated and total counts. It then queues a
    // recalculation and blocks until it finishes, and asserts the project is up to date with zero
    // outdated and the total unchanged. Calling it when nothing has changed would fail at the
    // first assertion.
    private static void runConsistencyTask (SlaConsistencyTaskClient slaConsistencyTaskClient, SlaDatasetProject slaDatasetProject, long expectedOutdated, long totalIssues)
    {
        SlaConsistencyDataResponse consistencyData = slaConsistencyTaskClient.getConsistencyData(slaDatasetProject.getProjectKey());
        assertThat ("project should be inconsistent", consistencyData.isUpToDate(), is (false));
        assertThat ("project outdated issue count incorrect", consistencyData.getOutdatedIssueCount(), is (expectedOutdated));
        assertThat ("project total issue count incorrect", consistencyData.getTotalIssueCount(), is (totalIssues));

        // Queuing only starts the work. The wait below is what keeps the following searches from
        // reading SLA values computed with the old calendar.
        slaConsistencyTaskClient.queueServiceDesk(slaDatasetProject.getProjectKey());

        slaConsistencyTaskClient.waitUntilConsistencyOk(slaDatasetProject.getProjectKey());

        consistencyData = slaConsistencyTaskClient.getConsistencyData(slaDatasetProject.getProjectKey());
        assertThat ("project should be consistent", consistencyData.isUpToDate(), is (true));
        assertThat ("project outdated issue count incorrect", consistencyData.getOutdatedIssueCount(), is (0L));
        assertThat ("project total issue count incorrect", consistencyData.getTotalIssueCount(), is (totalIssues));
    }
}
