/*
 * Integration test that checks JQL searches on the 'Satisfaction date' field against issues whose
 * feedback dates are set through a backdoor. Before each test, setup reads today's date and builds
 * four fixed dates in the current year. It then deletes every project except the two fixture
 * projects, creates issues in both, and stamps most of them with a feedback date: some fixed in
 * 2015 or 2099, some in the current year. The where-clause and order-by checks run queries through
 * the inherited assertion helpers. For date functions such as startOfWeek, startOfMonth,
 * startOfDay and now, helper methods compute the expected keys at run time by comparing the run
 * date against the fixed dates stored in instance fields during setup.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.IssuesControl;
import com.atlassian.jira.testkit.client.restclient.Project;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.servicedesk.backdoor.RequestFeedbackBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils.createBackdoor;
import static java.lang.String.format;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class RequestFeedbackDateCFSearcherTest extends AbstractFieldSearcherTest {





    /**
     * One backdoor client shared by all instances, used for project cleanup, issue creation and
     * feedback stamping.
     */
    private static final ServiceDeskBackdoor BACKDOOR = createBackdoor();


    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withProjectKeyPrefix("A")
            .withUser(admin, ADMIN, AGENT).build();


    private String thisYear;
    private String thisMonth;
    private String today;
    private LocalDate localDateNow;
    private LocalDate sep11ThisYear;
    private LocalDate jul4ThisYear;
    private LocalDate apr30ThisYear;
    private LocalDate oct25ThisYear;

    /**
     * Issues for project1
     */
    private String PROJECT_KEY = project.get().getProjectKey();
    /**
     * Composed rather than returned by a create call; the EMPTY searches expect it to name an
     * issue in the first project that receives no feedback here.
     */
    private String NO_FEEDBACK_ISSUE_KEY;
    private IssueCreateResponse JAN_2015_01;
    private IssueCreateResponse FEB_2015_28;
    private IssueCreateResponse MAR_2015_31;
    private IssueCreateResponse APRIL_THIS_YEAR_30;
    private IssueCreateResponse FEB_2099_02;





    /**
     * Issues for project 2
     */
    @Fixture
    private SDProjectFixture project2 = SDProjectFixture.createProject(admin)
            .withProjectKeyPrefix("B")
            .withUser(admin, ADMIN, AGENT).build();

    /**
     * Field initializers run in textual order, so this read of project2 must stay below the
     * project2 declaration, just as PROJECT_KEY must stay below project.
     */
    private String PROJECT2_KEY = project2.get().getProjectKey();

    private String P2_NO_FEEDBACK_ISSUE_KEY;


    private IssueCreateResponse P2_JAN_2015_01;
    private IssueCreateResponse SEP_THIS_YEAR_11;
    private IssueCreateResponse JUL_THIS_YEAR_04;
    /**
     * Holds the issue stamped 25 October of the current year, so the date-function expectations
     * compare it against oct25ThisYear, not against the real run date.
     */
    private IssueCreateResponse TODAY;




    @Before
    public void setup() {
        // now is read once so every derived value refers to the same instant; thisYear is spliced
        // into the feedback date strings and into the in-list queries.
        DateTime now = DateTime.now();
        int currentYear = now.getYear();
        localDateNow = now.toLocalDate();
        today = localDateNow.dayOfMonth().getAsString();
        thisMonth = localDateNow.monthOfYear().getAsText();
        thisYear = localDateNow.year().getAsString();
        // Each fixed date starts from today and replaces year, month and day; these four match the
        // current-year feedback dates set in the create methods, and the expectation helpers
        // compare against them.
        sep11ThisYear = new LocalDate().withYear(currentYear).withMonthOfYear(9).withDayOfMonth(11);
        jul4ThisYear = new LocalDate().withYear(currentYear).withMonthOfYear(7).withDayOfMonth(04);
        apr30ThisYear = new LocalDate().withYear(currentYear).withMonthOfYear(4).withDayOfMonth(30);
        oct25ThisYear = new LocalDate().withYear(currentYear).withMonthOfYear(10).withDayOfMonth(25);
        // Must follow the date setup because the feedback strings use thisYear; as a @Before
        // method this runs before each test method, so the issues are created again for each test.
        createServicedeskRequests();
    }


    /**
     * Both test methods only delegate to the overridden checks below.
     */
    @Test
    public void testWhereClausesLucence() {
        testWhereClauses();
    }

    @Test
    public void testOrderByClausesLucence() {
        testOrderByClauses();
    }


    @Override
    protected void testWhereClauses() {
        // Without a project clause the search spans both projects, since cleanup deleted the rest,
        // so both 2015/01/01 issues match.
        assertSearchContainsOnly("'Satisfaction date' = '2015/01/01'", JAN_2015_01.key, P2_JAN_2015_01.key);
        assertSearchContainsOnly(format("'Satisfaction date' = '2015/01/01' and project = %s", PROJECT_KEY), JAN_2015_01.key);
        assertSearchContainsOnly(format("'Satisfaction date' = '2015/01/01' and project = %s", PROJECT2_KEY), P2_JAN_2015_01.key);
        assertSearchContainsOnly("'Satisfaction date' = '2015/01/01'", JAN_2015_01.key, P2_JAN_2015_01.key);

        // Assumes the current year is after 2015, so only the four 2015 issues fall on or before 4
        // July 2015.
        assertSearchContainsOnly("'Satisfaction date' <= '2015/07/04'", JAN_2015_01.key, P2_JAN_2015_01.key, MAR_2015_31.key, FEB_2015_28.key);
        assertSearchContainsOnly("'Satisfaction date' < startOfYear()", JAN_2015_01.key, P2_JAN_2015_01.key, FEB_2015_28.key, MAR_2015_31.key);
        assertSearchContainsOnly("'Satisfaction date' >= startOfYear()", APRIL_THIS_YEAR_30.key, JUL_THIS_YEAR_04.key, SEP_THIS_YEAR_11.key, TODAY.key, FEB_2099_02.key);
        // startOfYear(1) is the start of next year, leaving only the 2099 issue.
        assertSearchContainsOnly("'Satisfaction date' > startOfYear(1)", FEB_2099_02.key);
        // Results for week, month and day functions depend on the run date, so the expected keys
        // come from helpers rather than literals.
        assertSearchContainsOnly("'Satisfaction date' >= startOfWeek()", getExpectedEqualOrGreaterStartOfWeek());
        assertSearchContainsOnly("'Satisfaction date' > startOfWeek()", getExpectedGreaterStartOfWeek(0));
        assertSearchContainsOnly("'Satisfaction date' > startOfWeek(-1)", getExpectedGreaterStartOfWeek(-1));
        assertSearchContainsOnly("'Satisfaction date' > startOfWeek(10)", getExpectedGreaterStartOfWeek(10));
        assertSearchContainsOnly("'Satisfaction date' > startOfMonth()", getExpectedGreaterStartOfMonth(0));
        assertSearchContainsOnly("'Satisfaction date' > startOfMonth(-1)", getExpectedGreaterStartOfMonth(-1));
        assertSearchContainsOnly("'Satisfaction date' > startOfMonth(4)", getExpectedGreaterStartOfMonth(4));
        assertSearchContainsOnly("'Satisfaction date' = startOfDay()", getExpectedEqualStartOfDay(0));
        assertSearchContainsOnly("'Satisfaction date' = startOfDay(0)", getExpectedEqualStartOfDay(0));
        assertSearchContainsOnly("'Satisfaction date' = startOfDay(1)", getExpectedEqualStartOfDay(1));
        assertSearchContainsOnly("'Satisfaction date' <= now()", getExpectedLessThanNowAndEndOfDayResults());
        assertSearchContainsOnly("'Satisfaction date' < endOfDay()", getExpectedLessThanNowAndEndOfDayResults());
        assertSearchContainsOnly("'Satisfaction date' >= startOfYear()", APRIL_THIS_YEAR_30.key, JUL_THIS_YEAR_04.key, SEP_THIS_YEAR_11.key, TODAY.key, FEB_2099_02.key);
        assertSearchContainsOnly(format("'Satisfaction date' in ('%s/04/30')", thisYear), APRIL_THIS_YEAR_30.key);
        assertSearchContainsOnly(format("'Satisfaction date' in ('%s/04/30', '2099/02/02')", thisYear), APRIL_THIS_YEAR_30.key, FEB_2099_02.key);
        assertSearchContainsOnly(format("'Satisfaction date' in ('%s/04/30', '2099/02/02') and project = %s", thisYear, PROJECT_KEY), APRIL_THIS_YEAR_30.key, FEB_2099_02.key);
        // No first-project issue carries 2016/02/29, so adding it leaves the result unchanged.
        assertSearchContainsOnly(format("'Satisfaction date' in ('%s/04/30', '2099/02/02', '2016/02/29') and project = %s", thisYear, PROJECT_KEY), APRIL_THIS_YEAR_30.key, FEB_2099_02.key);

        // Only the two composed keys carry no feedback date, and all three EMPTY spellings must
        // return exactly those.
        assertSearchContainsOnly("'Satisfaction date' = EMPTY", NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);
        assertSearchContainsOnly("'Satisfaction date' is EMPTY", NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);
        assertSearchContainsOnly("'Satisfaction date' in (EMPTY)", NO_FEEDBACK_ISSUE_KEY, P2_NO_FEEDBACK_ISSUE_KEY);
        // The not-EMPTY forms must return all nine stamped issues, in any order.
        assertSearchContainsOnly("'Satisfaction date' is not EMPTY", JAN_2015_01.key, FEB_2015_28.key, MAR_2015_31.key, APRIL_THIS_YEAR_30.key, P2_JAN_2015_01.key, SEP_THIS_YEAR_11.key, JUL_THIS_YEAR_04.key, TODAY.key, FEB_2099_02.key);
        assertSearchContainsOnly("'Satisfaction date' != EMPTY", JAN_2015_01.key, P2_JAN_2015_01.key, FEB_2099_02.key, MAR_2015_31.key, FEB_2015_28.key,
                SEP_THIS_YEAR_11.key, APRIL_THIS_YEAR_30.key, TODAY.key, JUL_THIS_YEAR_04.key);
        assertSearchContainsOnly("'Satisfaction date' not in (EMPTY)", JAN_2015_01.key, P2_JAN_2015_01.key, MAR_2015_31.key, FEB_2015_28.key, APRIL_THIS_YEAR_30.key, JUL_THIS_YEAR_04.key, SEP_THIS_YEAR_11.key,TODAY.key, FEB_2099_02.key);
    }

    @Override
    protected void testOrderByClauses() {
        // The two 2015/01/01 issues tie on date, so the issuekey asc term decides their order,
        // with the first project's issue expected first; the rest follow date order with the 2099
        // issue last.
        assertSearchContainsInOrder("'Satisfaction date' is not EMPTY order by 'Satisfaction date' asc, issuekey asc ", JAN_2015_01.key, P2_JAN_2015_01.key, FEB_2015_28.key, MAR_2015_31.key, APRIL_THIS_YEAR_30.key, JUL_THIS_YEAR_04.key, SEP_THIS_YEAR_11.key, TODAY.key, FEB_2099_02.key);
        // The project filter keeps only the first project's issues after the start of this year:
        // 30 April, then 2099.
        assertSearchContainsInOrder(format("'Satisfaction date' > startOfYear() and project=%s  order by 'Satisfaction date' asc ", PROJECT_KEY), APRIL_THIS_YEAR_30.key, FEB_2099_02.key);
        // The strict lower bound excludes 2015/01/01, so only 31 March and 28 February remain,
        // newest first.
        assertSearchContainsInOrder("'Satisfaction date' > '2015/01/01' and 'Satisfaction date' < '2015/06/10' order by 'Satisfaction date' desc", MAR_2015_31.key, FEB_2015_28.key);
    }





    private void createServicedeskRequests() {

        // Issues are created as the fixture admin, who holds admin and agent roles in both
        // projects.
        IssuesControl issuesControl = BACKDOOR.issues().loginAs(admin.get().getUsername());
        RequestFeedbackBackdoorClient feedBackControl = BACKDOOR.requestFeedbackBackdoorClient();

        // Cleanup runs before creation so that queries without a project clause see only these two
        // projects' issues.
        cleanIrrevelantProjects();
        createRequestForFirstProject(issuesControl, feedBackControl);
        createRequestForSecondProject(issuesControl, feedBackControl);
    }


    /**
     * Deletes every project whose key differs, case-insensitively, from both fixture keys.
     */
    private void cleanIrrevelantProjects() {
        BACKDOOR.project().loginAs(admin.get().getUsername());
        for (Project p: BACKDOOR.project().getProjects()) {
            if(!PROJECT_KEY.equalsIgnoreCase(p.key) && !PROJECT2_KEY.equalsIgnoreCase(p.key)) {
                BACKDOOR.project().deleteProject(p.key);
            }
        }
    }


    private void createRequestForFirstProject(IssuesControl issuesControl, RequestFeedbackBackdoorClient feedBackControl) {
        // create issues
        NO_FEEDBACK_ISSUE_KEY = PROJECT_KEY + "-1";
        JAN_2015_01 = issuesControl.createIssue(PROJECT_KEY, "for testing.... ");
        FEB_2015_28 = issuesControl.createIssue(PROJECT_KEY, "for testing....");
        MAR_2015_31 = issuesControl.createIssue(PROJECT_KEY, "for testing....");
        APRIL_THIS_YEAR_30 = issuesControl.createIssue(PROJECT_KEY, "for testing....");
        FEB_2099_02 = issuesControl.createIssue(PROJECT_KEY, "for testing....");

        // The second argument differs per issue, 1 to 5; the third gives the date each issue is
        // expected to carry in the searches, with month names in both long and short forms.
        feedBackControl.setFeedbackWithTime(JAN_2015_01.key, 1, "01/January/2015");
        feedBackControl.setFeedbackWithTime(FEB_2015_28.key, 2, "28/Feb/2015");
        feedBackControl.setFeedbackWithTime(MAR_2015_31.key, 3, "31/Mar/2015");
        // Only this date moves with the current year; the others in this project are fixed in 2015
        // or 2099.
        feedBackControl.setFeedbackWithTime(APRIL_THIS_YEAR_30.key, 4, format("30/April/%s", thisYear));
        feedBackControl.setFeedbackWithTime(FEB_2099_02.key, 5, "02/Feb/2099");

    }



    private void createRequestForSecondProject(IssuesControl issuesControl, RequestFeedbackBackdoorClient feedBackControl) {
        // create issues
        P2_NO_FEEDBACK_ISSUE_KEY = PROJECT2_KEY + "-1";

        P2_JAN_2015_01 = issuesControl.createIssue(PROJECT2_KEY, "for testing....");
        JUL_THIS_YEAR_04 = issuesControl.createIssue(PROJECT2_KEY, "for testing....");
        SEP_THIS_YEAR_11 = issuesControl.createIssue(PROJECT2_KEY, "for testing....");
        TODAY = issuesControl.createIssue(PROJECT2_KEY, "for testing....");


        feedBackControl.setFeedbackWithTime(P2_JAN_2015_01.key, 1, "01/January/2015");
        // These three dates match jul4ThisYear, sep11ThisYear and oct25ThisYear, which the
        // expectation helpers compare against.
        feedBackControl.setFeedbackWithTime(JUL_THIS_YEAR_04.key, 1, format("04/Jul/%s", thisYear));
        feedBackControl.setFeedbackWithTime(SEP_THIS_YEAR_11.key, 1, format("11/September/%s", thisYear));
        feedBackControl.setFeedbackWithTime(TODAY.key, 1, format("25/October/%s", thisYear));

    }






    /**
     * Returns the current-year issues whose date equals today shifted by plusDays; the 2015 and
     * 2099 dates never match, and since the four dates differ at most one key is returned.
     * Example: run on 10 September with plusDays 1, the target is 11 September, so only
     * SEP_THIS_YEAR_11 is expected; on most days the array is empty.
     */
    private String[] getExpectedEqualStartOfDay(int plusDays){
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        LocalDate localDate = localDateNow.plusDays(plusDays);
        if (localDate.isEqual(oct25ThisYear)) {
            builder.add(TODAY.key);
        }
        if (localDate.isEqual(sep11ThisYear)) {
            builder.add(SEP_THIS_YEAR_11.key);
        }
        if (localDate.isEqual(jul4ThisYear)) {
            builder.add(JUL_THIS_YEAR_04.key);
        }
        if (localDate.isEqual(apr30ThisYear)) {
            builder.add(APRIL_THIS_YEAR_30.key);
        }
        return builder.build().toArray(new String[0]);
    }

    /**
     * Always expects the 2099 issue, then adds each current-year issue dated strictly after the
     * first of the month shifted by plusMonth, mirroring the '>' operator; 2015 issues are always
     * earlier. Example: on 15 August with plusMonth -1 the bound is 1 July, adding 25 October, 11
     * September and 4 July but not 30 April; with plusMonth 4 it is 1 December, leaving only 2099.
     * A shift into next year excludes all four current-year issues.
     */
    private String[] getExpectedGreaterStartOfMonth(int plusMonth){
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        builder.add(FEB_2099_02.key);
        LocalDate localDate = localDateNow.withDayOfMonth(1).plusMonths(plusMonth);
        if (localDate.isBefore(oct25ThisYear)) {
            builder.add(TODAY.key);
        }
        if (localDate.isBefore(sep11ThisYear)) {
            builder.add(SEP_THIS_YEAR_11.key);
        }
        if (localDate.isBefore(jul4ThisYear)) {
            builder.add(JUL_THIS_YEAR_04.key);
        }
        if (localDate.isBefore(apr30ThisYear)) {
            builder.add(APRIL_THIS_YEAR_30.key);
        }
        return builder.build().toArray(new String[0]);
    }

    /**
     * Treats Sunday as the first day of the week. Joda numbers Monday 1 to Sunday 7, and
     * withDayOfWeek stays inside that Monday-to-Sunday week, so on other days stepping back a week
     * and taking its Sunday gives the Sunday just before today. Example: Wednesday 10 September
     * 2025 gives 3 September, then Sunday 7 September, which is before 11 September and 25
     * October, so both are added; plusWeek 10 moves the bound to 16 November, leaving only 2099.
     */
    private String[] getExpectedGreaterStartOfWeek(int plusWeek){
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        builder.add(FEB_2099_02.key);

        LocalDate localDate;
        if (localDateNow.getDayOfWeek() == 7) { // on a Sunday the week starts today
            localDate = localDateNow.withDayOfWeek(7).plusWeeks(plusWeek);
        } else {
            localDate = localDateNow.minusWeeks(1).withDayOfWeek(7).plusWeeks(plusWeek);
        }

        if (localDate.isBefore(oct25ThisYear)) {
            builder.add(TODAY.key);
        }
        if (localDate.isBefore(sep11ThisYear)) {
            builder.add(SEP_THIS_YEAR_11.key);
        }
        if (localDate.isBefore(jul4ThisYear)) {
            builder.add(JUL_THIS_YEAR_04.key);
        }
        if (localDate.isBefore(apr30ThisYear)) {
            builder.add(APRIL_THIS_YEAR_30.key);
        }
        return builder.build().toArray(new String[0]);
    }

    /**
     * Uses the same week start as getExpectedGreaterStartOfWeek without an offset, but an issue
     * dated on that Sunday itself also counts, matching the '>=' operator.
     */
    private String[] getExpectedEqualOrGreaterStartOfWeek(){
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        builder.add(FEB_2099_02.key);

        LocalDate localDate;
        if (localDateNow.getDayOfWeek() == 7) { // on a Sunday the week starts today
            localDate = localDateNow;
        } else {
            localDate = localDateNow.minusWeeks(1).withDayOfWeek(7);
        }

        if (localDate.isBefore(oct25ThisYear) || localDate.isEqual(oct25ThisYear)) {
            builder.add(TODAY.key);
        }
        if (localDate.isBefore(sep11ThisYear) || localDate.isEqual(sep11ThisYear)) {
            builder.add(SEP_THIS_YEAR_11.key);
        }
        if (localDate.isBefore(jul4ThisYear) || localDate.isEqual(jul4ThisYear)) {
            builder.add(JUL_THIS_YEAR_04.key);
        }
        if (localDate.isBefore(apr30ThisYear) || localDate.isEqual(apr30ThisYear)) {
            builder.add(APRIL_THIS_YEAR_30.key);
        }
        return builder.build().toArray(new String[0]);
    }


    // Build up the series of conditions which will evaluate to 'true'.
    private String[] getExpectedLessThanNowAndEndOfDayResults() {
        // 2015 issues always qualify and the 2099 issue never does; each current-year issue is
        // added once the run date has reached its date, and the tests expect this same list for
        // both '<= now()' and '< endOfDay()'. Example: on 1 August, 4 July and 30 April are added
        // but not 11 September or 25 October.
        ImmutableList.Builder<String> nowEndOfDayResultBuilder = ImmutableList.builder();
        nowEndOfDayResultBuilder.add(JAN_2015_01.key, FEB_2015_28.key, MAR_2015_31.key, P2_JAN_2015_01.key);
        if(localDateNow.isAfter(oct25ThisYear) || localDateNow.isEqual(oct25ThisYear)) {
            nowEndOfDayResultBuilder.add(TODAY.key);
        }
        if (localDateNow.isAfter(sep11ThisYear) || localDateNow.isEqual(sep11ThisYear)) {
            nowEndOfDayResultBuilder.add(SEP_THIS_YEAR_11.key);
        }
        if (localDateNow.isAfter(jul4ThisYear) || localDateNow.isEqual(jul4ThisYear)) {
            nowEndOfDayResultBuilder.add(JUL_THIS_YEAR_04.key);
        }
        if (localDateNow.isAfter(apr30ThisYear) || localDateNow.isEqual(apr30ThisYear)) {
            nowEndOfDayResultBuilder.add(APRIL_THIS_YEAR_30.key);
        }
        return nowEndOfDayResultBuilder.build().toArray(new String[0]);
    }

}
