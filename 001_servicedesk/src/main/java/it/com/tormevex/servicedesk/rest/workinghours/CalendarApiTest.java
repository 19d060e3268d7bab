/*
 * Integration tests for the working-hours calendar REST API, run through CalendarClient, cover
 * create, read, update and delete, filtering by context, and the permissions of an admin, an
 * ordinary Jira user and an anonymous caller. Class setup logs in as admin, creates one shared
 * calendar and enables the new working-hours page flag for the site. Teardown deletes every
 * calendar recorded by createCalendarAndMarkForCleanup, resetting the context of deletion-blocked
 * ones first. The login state lives in the single static client, so each test switches identity
 * with asAdmin, asJiraUser or asAnonymous before it calls the API. Most calendars built here carry
 * the isTest=true context entry from createTestContext.
 */
package it.com.tormevex.servicedesk.rest.workinghours;

import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.client.workinghours.Calendar;
import it.com.tormevex.servicedesk.client.workinghours.CalendarClient;
import it.com.tormevex.servicedesk.client.workinghours.Holiday;
import it.com.tormevex.servicedesk.client.workinghours.WorkingTime;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.WORKING_HOURS_NEW_PAGE;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.samePropertyValuesAs;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CalendarApiTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Users created by the test runner, one in the administrators group and one in the plain users
     * group; their credentials feed the login helpers below.
     */
    @Fixture
    private static final UserFixture JIRA_ADMIN = createUser().groups("jira-administrators").build();
    @Fixture
    private static final UserFixture JIRA_USER = createUser().groups("jira-users").build();

    /**
     * Template calendar with name, timezone and test context but no working times. The
     * forbidden-path tests send it as is, while tests that expect success copy it through
     * Calendar.builder and add a working day.
     */
    private static final Calendar SIMPLE_TEST_CALENDAR = Calendar.builder()
            .setName("name")
            .setTimezoneId("Australia/Sydney")
            .setContext(createTestContext())
            .build();

    /**
     * Static so that both the static class setup and the per-test rule can reach the same backdoor
     * feature control.
     */
    private static final DarkFeaturesControl darkFeatures = backdoor.darkFeatures();
    /**
     * Ids of calendars created through createCalendarAndMarkForCleanup, shared across all tests in
     * the class and drained only in teardownClass. Calendars created directly with
     * calendarClient.create are not recorded, so they must be deleted by the test itself.
     */
    private static final List<Integer> idsToDelete = new ArrayList<>();
    /**
     * Shared calendar created once in setupClass with a Monday 8 to 18 working time; tests read it
     * or send it back unchanged as an update.
     */
    private static Calendar CALENDAR;
    private static CalendarClient calendarClient;

    /**
     * Turns the new working-hours page flag on around each test, in addition to the site-wide
     * enable done once in setupClass.
     */
    @Rule
    public TestRule featureRule = new FeatureFlagRule(backdoor.getTestkit(),
            ImmutableSet.of(
                    WORKING_HOURS_NEW_PAGE()
            ));

    @BeforeClass
    public static void setupClass()
    {
        // The client has to exist before asAdmin, because the login helpers act on it.
        calendarClient = new CalendarClient(environmentData());
        asAdmin();
        Calendar calendar = Calendar.builder()
                .setName("Context Calendar")
                .setTimezoneId("Australia/Sydney")
                .setContext(createTestContext())
                .setUpdateMessage(Collections.emptyList())
                .setWorkingTimes(getWorkDayAsList("monday", 8, 18))
                .build();
        // Recording the shared calendar here means teardown removes it along with the per-test
        // calendars.
        CALENDAR = createCalendarAndMarkForCleanup(calendar);

        darkFeatures.enableForSite(WORKING_HOURS_NEW_PAGE());
    }

    @AfterClass
    public static void teardownClass()
    {
        asAdmin();

        // Each id is fetched again from the server, so the deletion check and any context reset
        // work on the stored state rather than on the local copy.
        idsToDelete.forEach((id) -> {
            Calendar calendar = calendarClient.getById(id);

            // deletion-blocked calendars need their context reset before they can be deleted
            if (calendar.getContext().containsKey("deletion"))
            {
                calendarClient.update(Calendar.builder(calendar).setContext(createTestContext()).build());
            }
            calendarClient.delete(id);
        });
    }

    @Test
    public void anonymous_user_cannot_create_calendar()
    {
        asAnonymous();
        calendarClient.createWithErrorStatus(SIMPLE_TEST_CALENDAR, Response.Status.FORBIDDEN);
    }

    @Test
    public void anonymous_user_cannot_view_calendars()
    {
        // An anonymous caller gets an empty list rather than an error, yet fetching the known
        // calendar by id must fail with FORBIDDEN.
        asAnonymous();
        List<Calendar> allCalendars = calendarClient.getAllCalendars();
        assertThat(allCalendars, hasSize(0));

        calendarClient.getByIdWithErrorStatus(CALENDAR.getId(), Response.Status.FORBIDDEN);
    }

    @Test
    public void create_calendar_succeeds()
    {
        asAdmin();

        List<Holiday> holidays = Lists.newArrayList();
        Holiday holiday1 = Holiday.builder().setName("Test Holiday").setDate("25/Dec/13").setRecurring(true).build();
        holidays.add(holiday1);
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(8L).setEnd(18L).setDisabled(false).build());

        Calendar calendar = Calendar.builder().setName("Test Calendar").setTimezoneId("Australia/Sydney").setContext(createTestContext()).setHolidays(holidays).setWorkingTimes(workingTimes).build();
        Calendar createdCalendar = createCalendarAndMarkForCleanup(calendar);

        assertThat(createdCalendar.getId(), not(nullValue()));
        // createTestContext supplies only the isTest key, so exactly one context key is expected
        // back.
        assertThat(createdCalendar.getContext().keySet(), hasSize(1));
        assertThat(createdCalendar.getName(), is("Test Calendar"));

        // samePropertyValuesAs compares the returned holiday field by field with the one sent, so
        // the date string "25/Dec/13" and the recurring flag must come back unchanged.
        assertThat(createdCalendar.getHolidays(), contains(samePropertyValuesAs(holiday1)));
    }

    @Test
    public void create_calendar_with_description_succeeds()
    {
        asAdmin();

        List<Holiday> holidays = Lists.newArrayList();
        Holiday holiday1 = Holiday.builder().setName("Test Holiday").setDate("25/Dec/13").setRecurring(true).build();
        holidays.add(holiday1);
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(8L).setEnd(18L).setDisabled(false).build());

        Calendar calendar = Calendar.builder().setName("Test Calendar with description").setDescription("I describe this calendar very well").setTimezoneId("Australia/Sydney").setContext(createTestContext()).setHolidays(holidays).setWorkingTimes(workingTimes).build();
        Calendar createdCalendar = createCalendarAndMarkForCleanup(calendar);

        assertThat(createdCalendar.getId(), not(nullValue()));
        assertThat(createdCalendar.getContext().keySet(), hasSize(1));
        assertThat(createdCalendar.getName(), is("Test Calendar with description"));
        assertThat(createdCalendar.getDescription(), is("I describe this calendar very well"));
        assertThat(createdCalendar.getHolidays(), contains(samePropertyValuesAs(holiday1)));
    }

    @Test
    public void deletion_blocked_calendar_cannot_be_deleted()
    {
        // A "deletion" context key marks the calendar as deletion-blocked; teardown relies on this
        // test's outcome when it clears the key before deleting.
        Map<String, String> context = createTestContext();
        context.put("deletion", "blocked");

        Calendar deletionBlockedCalendar = Calendar.builder(SIMPLE_TEST_CALENDAR)
                .setContext(context)
                .setWorkingTimes(getWorkDayAsList("monday", 8, 18))
                .build();

        asAdmin();
        Calendar dbc = createCalendarAndMarkForCleanup(deletionBlockedCalendar);

        // The server refuses the delete with BAD_REQUEST; the calendar remains recorded for
        // cleanup.
        calendarClient.deleteWithErrorStatus(dbc.getId(), Response.Status.BAD_REQUEST);
    }

    @Test
    public void filtering_calendars_by_user_returns_correct_list()
    {
        asAdmin();
        // The total includes at least the shared CALENDAR from setupClass, hence the lower bound
        // of 1.
        int totalSize = calendarClient.getAllCalendars().size();
        assertThat(totalSize, greaterThanOrEqualTo(1));

        Map<String, String> context = Maps.newHashMap();
        // The new calendar's context pairs the admin's username under "owner" with isTest, and the
        // filter below uses the same two key values.
        context.put("owner", JIRA_ADMIN.get().getUsername());
        context.put("isTest", "true");
        Calendar anotherOwner = Calendar.builder().setName("Empty Calendar").setTimezoneId("Australia/Sydney").setContext(context).setWorkingTimes(getWorkDayAsList("monday", 8, 18)).build();
        createCalendarAndMarkForCleanup(anotherOwner);

        Map<String, String> filter = Maps.newHashMap();
        filter.put("owner", JIRA_ADMIN.get().getUsername());
        filter.put("isTest", "true");
        int filteredSize = calendarClient.getAllCalendars(filter).size();
        // Both assertions must hold. For example, with a total of 3 before creation the filtered
        // count must be below 4 and equal to 1, so only the calendar just created may match owner
        // and isTest together.
        assertThat(filteredSize, lessThan(totalSize + 1));
        assertThat(filteredSize, is(1));
    }

    @Test
    public void jira_admin_can_update_existing_calendars()
    {
        asAdmin();
        // Sends the shared calendar back unchanged; the test passes as long as update does not
        // fail for an admin.
        calendarClient.update(CALENDAR);
    }

    @Test
    public void jira_users_cannot_create_calendars()
    {
        asJiraUser();
        calendarClient.createWithErrorStatus(SIMPLE_TEST_CALENDAR, Response.Status.FORBIDDEN);
    }

    @Test
    public void jira_users_cannot_update_calendars()
    {
        asJiraUser();
        // The same unchanged update that succeeds for an admin must be refused for a plain Jira
        // user.
        calendarClient.updateWithErrorStatus(CALENDAR, Response.Status.FORBIDDEN);
    }

    @Test
    public void testCRUD()
    {
        asAdmin();

        // Baseline count used later to check that create adds exactly one calendar and delete
        // removes it again.
        List<Calendar> allCalendars = calendarClient.getAllCalendars();

        // Two context keys, test and isTest, so the created calendar must report two keys.
        HashMap<String, String> context = Maps.newHashMap();
        context.put("test", "value");
        context.put("isTest", "true");
        List<Holiday> holidays = Lists.newArrayList();
        Holiday holiday1 = Holiday.builder().setName("Test Holiday").setDate("25/Dec/13").setRecurring(true).build();
        holidays.add(holiday1);
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(8L).setEnd(18L).setDisabled(false).build());
        final Calendar calendar = Calendar.builder().setName("Test Calendar").setTimezoneId("Australia/Sydney").setContext(context).setHolidays(holidays).setWorkingTimes(workingTimes).build();

        // Created directly rather than through createCalendarAndMarkForCleanup; this test deletes
        // the calendar itself further down.
        Calendar createdCalendar = calendarClient.create(calendar);

        assertThat(createdCalendar.getId(), not(nullValue()));
        assertThat(createdCalendar.getContext().keySet(), hasSize(2));
        assertThat(createdCalendar.getName(), is("Test Calendar"));
        assertThat(createdCalendar.getHolidays(), hasSize(1));
        assertThat(createdCalendar.getHolidays().get(0).getName(), is("Test Holiday"));
        assertThat(createdCalendar.getHolidays().get(0).getDate(), is("25/Dec/13"));
        assertThat(createdCalendar.getHolidays().get(0).getRecurring(), is(true));

        // Yields "Test Calendar Toto", which the update assertion checks.
        String s = createdCalendar.getName() + " Toto";
        Holiday holiday2 = Holiday.builder().setName("Test Holiday 2").setDate("1/Jan/14").setRecurring(false).build();
        // holiday2 is added to the holiday list of the created calendar, and the update below is
        // built from that calendar. The two-holiday assertions depend on the added holiday
        // reaching the server through Calendar.builder(createdCalendar).
        createdCalendar.getHolidays().add(holiday2);

        List<WorkingTime> workingTimes1 = createdCalendar.getWorkingTimes();
        workingTimes1.add(WorkingTime.builder().setWeekday("tuesday").setStart(8L).setEnd(18L).setDisabled(false).build());

        Calendar update = Calendar.builder(createdCalendar).setName(s).setWorkingTimes(workingTimes1).build();

        Calendar updatedCalendar = calendarClient.update(update);
        assertThat(updatedCalendar.getName(), is("Test Calendar Toto"));
        // Index 1 assumes the server returns holidays in submitted order, with holiday2, the
        // non-recurring one, second.
        assertThat(updatedCalendar.getHolidays().get(1).getRecurring(), is(false));
        assertThat("Calendar should have two holidays", updatedCalendar.getHolidays(), hasSize(2));
        // contains checks both content and order, unlike the containsInAnyOrder checks in the
        // later update tests.
        assertThat("Both Created and Updated holiday should be present", updatedCalendar.getHolidays(), contains(holiday1, holiday2));
        assertThat("Calendar should have two working times", updatedCalendar.getWorkingTimes(), hasSize(2));

        // One calendar more than the baseline confirms that the update changed the existing
        // calendar rather than creating another.
        assertThat(calendarClient.getAllCalendars(), hasSize(allCalendars.size() + 1));

        Calendar calendarById = calendarClient.getById(updatedCalendar.getId());
        assertThat(calendarById.getName(), is(updatedCalendar.getName()));
        assertThat(calendarById.getId(), is(updatedCalendar.getId()));

        // Id 100000 is expected not to exist, so the lookup must return NOT_FOUND.
        calendarClient.getByIdWithErrorStatus(100000, Response.Status.NOT_FOUND);

        calendarClient.delete(updatedCalendar.getId());
        // After deleting, the count returns to the baseline taken before creation.
        assertThat(calendarClient.getAllCalendars(), hasSize(allCalendars.size()));

        // invalid calendars cannot be created
        calendarClient.createWithErrorStatus(Calendar.builder().build(), Response.Status.BAD_REQUEST);
        calendarClient.createWithErrorStatus(Calendar.builder().setName("").build(), Response.Status.BAD_REQUEST);
        calendarClient.createWithErrorStatus(Calendar.builder().setName("    ").build(), Response.Status.BAD_REQUEST);
        calendarClient.createWithErrorStatus(Calendar.builder().setName("test").setTimezoneId("test").build(), Response.Status.BAD_REQUEST);
    }

    @Test
    public void update_calendar_succeeds()
    {
        asAdmin();

        List<Holiday> holidays = Lists.newArrayList();
        Holiday holiday1 = Holiday.builder().setName("Test Holiday").setDate("25/Dec/13").setRecurring(true).build();
        holidays.add(holiday1);
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(8L).setEnd(18L).setDisabled(false).build());

        Calendar calendar = Calendar.builder().setName("Test Calendar").setTimezoneId("Australia/Sydney").setContext(createTestContext()).setHolidays(holidays).setWorkingTimes(workingTimes).build();

        Calendar createdCalendar = createCalendarAndMarkForCleanup(calendar);

        Holiday holiday2 = Holiday.builder().setName("Sample Day").setDate("17/Aug/17").setRecurring(true).build();
        // The same local list that went into the create now holds both holidays, so the update
        // sends holiday1 and holiday2.
        holidays.add(holiday2);

        Calendar calendarUpdate = Calendar.builder(createdCalendar).setName("Updated Calendar").setTimezoneId("Asia/Dubai").setHolidays(holidays).build();

        Calendar updatedCalendar = calendarClient.update(calendarUpdate);
        // The context is left as created, so it still holds only the isTest key after the update.
        assertThat(updatedCalendar.getContext().keySet(), hasSize(1));
        assertThat(updatedCalendar.getName(), is("Updated Calendar"));
        assertThat(updatedCalendar.getTimezoneId(), is("Asia/Dubai"));

        // Order is not required here; each holiday only has to match one returned entry property
        // by property.
        assertThat(updatedCalendar.getHolidays(), containsInAnyOrder(samePropertyValuesAs(holiday1), samePropertyValuesAs(holiday2)));
    }

    @Test
    public void update_calendar_with_description_succeeds()
    {
        asAdmin();

        List<Holiday> holidays = Lists.newArrayList();
        Holiday holiday1 = Holiday.builder().setName("Test Holiday").setDate("25/Dec/13").setRecurring(true).build();
        holidays.add(holiday1);
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(8L).setEnd(18L).setDisabled(false).build());

        Calendar calendar = Calendar.builder().setName("Test Calendar").setTimezoneId("Australia/Sydney").setContext(createTestContext()).setHolidays(holidays).setWorkingTimes(workingTimes).build();

        Calendar createdCalendar = createCalendarAndMarkForCleanup(calendar);

        Holiday holiday2 = Holiday.builder().setName("Sample Day").setDate("17/Aug/17").setRecurring(true).build();
        holidays.add(holiday2);

        // Adds a description only on update, checking that a calendar created without one can gain
        // it later.
        Calendar calendarUpdate = Calendar.builder(createdCalendar).setName("Updated Calendar").setDescription("Description added on update").setTimezoneId("Asia/Dubai").setHolidays(holidays).build();

        Calendar updatedCalendar = calendarClient.update(calendarUpdate);
        assertThat(updatedCalendar.getContext().keySet(), hasSize(1));
        assertThat(updatedCalendar.getName(), is("Updated Calendar"));
        assertThat(updatedCalendar.getDescription(), is("Description added on update"));
        assertThat(updatedCalendar.getTimezoneId(), is("Asia/Dubai"));

        assertThat(updatedCalendar.getHolidays(), containsInAnyOrder(samePropertyValuesAs(holiday1), samePropertyValuesAs(holiday2)));
    }

    @Test
    public void with_manage_context_anonymous_user_cannot_update_existing_calendar()
    {
        Map<String, String> context = createTestContext();
        // A canmanage=authenticated context entry widens management to any logged-in user, but an
        // anonymous caller is still refused with FORBIDDEN.
        context.put("canmanage", "authenticated");
        Calendar allAllowedCalendar = Calendar.builder(SIMPLE_TEST_CALENDAR)
                .setContext(context)
                .build();

        asAnonymous();
        calendarClient.createWithErrorStatus(allAllowedCalendar, Response.Status.FORBIDDEN);
    }

    @Test
    public void with_manage_context_jira_admin_can_update_existing_calendar()
    {
        Map<String, String> context = createTestContext();
        context.put("canmanage", "authenticated");
        Calendar allAllowedCalendar = Calendar.builder(SIMPLE_TEST_CALENDAR)
                .setContext(context)
                .setWorkingTimes(getWorkDayAsList("monday", 8, 18))
                .build();

        asAdmin();
        // Created by the admin and then updated unchanged, confirming the canmanage entry does not
        // block the admin.
        Calendar createdAllAllowed = createCalendarAndMarkForCleanup(allAllowedCalendar);
        calendarClient.update(createdAllAllowed);
    }

    @Test
    public void with_manage_context_jira_user_can_create_calendar()
    {
        // Unlike the plain SIMPLE_TEST_CALENDAR, which a Jira user may not create, the canmanage
        // entry lets this create succeed.
        asJiraUser();
        Map<String, String> context = createTestContext();
        context.put("canmanage", "authenticated");
        Calendar allAllowedCalendar = Calendar.builder(SIMPLE_TEST_CALENDAR)
                .setContext(context)
                .setWorkingTimes(getWorkDayAsList("monday", 8, 18))
                .build();

        createCalendarAndMarkForCleanup(allAllowedCalendar);
    }

    @Test
    public void with_manage_context_jira_user_can_update_existing_calendar()
    {
        Map<String, String> context = createTestContext();
        context.put("canmanage", "authenticated");
        Calendar allAllowedCalendar = Calendar.builder(SIMPLE_TEST_CALENDAR)
                .setContext(context)
                .setWorkingTimes(getWorkDayAsList("monday", 8, 18))
                .build();

        // The Jira user both creates and updates the calendar; the admin's update afterwards shows
        // that admin rights still apply to it.
        asJiraUser();
        Calendar createdAllAllowed = createCalendarAndMarkForCleanup(allAllowedCalendar);
        asJiraUser();
        calendarClient.update(createdAllAllowed);

        asAdmin();
        calendarClient.update(createdAllAllowed);
    }


    /**
     * Static because class setup and teardown call it; the login stays on the shared client until
     * another helper switches it.
     */
    private static void asAdmin()
    {
        calendarClient.loginAs(JIRA_ADMIN.get().getUsername(), JIRA_ADMIN.get().getPassword());
    }

    /**
     * Returns the server's copy, which carries the assigned id, and records that id so
     * teardownClass deletes the calendar.
     */
    private static Calendar createCalendarAndMarkForCleanup(Calendar cal)
    {
        Calendar calendar = calendarClient.create(cal);
        idsToDelete.add(calendar.getId());
        return calendar;
    }

    /**
     * A new mutable map on each call, so tests can add keys such as "deletion" or "canmanage"
     * without affecting other calendars.
     */
    private static Map<String, String> createTestContext()
    {
        Map<String, String> context = new HashMap<>();
        context.put("isTest", "true");
        return context;
    }

    private void asAnonymous()
    {
        // Drops the client's login so later calls go out without credentials.
        calendarClient.anonymous();
    }

    private void asJiraUser()
    {
        calendarClient.loginAs(JIRA_USER.get().getUsername(), JIRA_USER.get().getPassword());
    }

    /**
     * Builds a one-element list with a single enabled working time for the given weekday and start
     * and end values, for example monday, 8 and 18.
     */
    private static List<WorkingTime> getWorkDayAsList(String day, long start, long end)
    {
        List<WorkingTime> workingTimeList = new ArrayList<>();
        workingTimeList.add(WorkingTime.builder().setWeekday(day).setStart(start).setEnd(end).setDisabled(false).build());
        return workingTimeList;
    }
}
