/*
 * WebDriver tests for the SLA calendars dialog, reached from the SLA page of a fresh project.
 * Before each test, setup logs in as the admin, checks that the calendar button is shown and opens
 * the dialog. The tests then create a calendar with a random name and either check its defaults or
 * edit its name, work week and holidays, reading the result back from the CalendarView that save
 * returns. Two of the tests also switch on the WORKING_HOURS_NEW_PAGE dark feature for the site
 * before creating the calendar, and the class rule is built with the same flag.
 */
package it.com.tormevex.servicedesk.webdriver.sla;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.sla.SlaPage;
import com.atlassian.servicedesk.admin.sla.calendar.CalendarDialog;
import com.atlassian.servicedesk.admin.sla.calendar.CalendarView;
import com.atlassian.servicedesk.admin.sla.calendar.HolidayData;
import com.atlassian.servicedesk.admin.sla.calendar.WorkWeekData;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.RandomStringUtils;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags.WORKING_HOURS_NEW_PAGE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SlaCalendarTest extends BaseServiceDeskWebDriverTest {
    /**
     * Static field, so one fixture object is held for all tests in the class; it is both the login
     * user and the project creator.
     */
    @Fixture
    private static UserFixture admin = UserFixture.createUser().build();
    @Fixture
    private static SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();
    /**
     * Wraps each test in a FeatureFlagRule built from the backdoor's testkit client and the single
     * WORKING_HOURS_NEW_PAGE flag.
     */
    @Rule
    public TestRule featureRule = new FeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(WORKING_HOURS_NEW_PAGE()));

    /**
     * Set by setup before each test, and every test starts its work from this dialog.
     */
    private CalendarDialog calendarDialog;

    /**
     * If the calendar button is missing, the assertion fails here and the dialog is never opened.
     */
    @Before
    public void setup() {
        SlaPage slaPage = login(admin, SlaPage.class, testProject.get().getProjectKey());
        assertThat("Calender button should be present on sla page", slaPage.isCalendarButtonPresent(), is(true));
        calendarDialog = slaPage.openCalendarsDialog();
    }

    @Test
    public void create_sla_calendar() {
        // A random 20-character name makes it unlikely that the name is already in the calendars
        // list, so the contains check proves this save added it.
        String calendarName = RandomStringUtils.randomAlphanumeric(20);

        CalendarView calendarView = calendarDialog.addCalendar().name(calendarName).save();

        assertThat(String.format("New added calendar [%s] show up in the calendars list", calendarName), calendarView.getCalendarNames().contains(calendarName), is(true));
        assertThat("Calendar name is correct", calendarView.getName(), is(calendarName));
        assertThat("There is no holiday in new added calendar by default", calendarView.getHolidays().size(), is(0));
    }

    @Test
    public void create_sla_calendar_with_new_page_on() {

        // The flag is switched on after setup has opened the dialog and before the calendar is
        // added.
        backdoor.darkFeatures().enableForSite(WORKING_HOURS_NEW_PAGE());

        String calendarName = RandomStringUtils.randomAlphanumeric(20);

        CalendarView calendarView = calendarDialog.addCalendar().name(calendarName).save();

        assertThat(String.format("New added calendar [%s] show up in the calendars list", calendarName), calendarView.getCalendarNames().contains(calendarName), is(true));
        assertThat("Calendar name is correct", calendarView.getName(), is(calendarName));
        assertThat("There is no holiday in new added calendar by default", calendarView.getHolidays().size(), is(0));
    }


    @Test
    public void edit_sla_calendar_with_new_page_on() {

        backdoor.darkFeatures().enableForSite(WORKING_HOURS_NEW_PAGE());

        String calendarName = RandomStringUtils.randomAlphanumeric(20);
        // The second name has 10 letters and the first has 20 characters, so the rename always
        // produces a different name.
        String calendarName2 = RandomStringUtils.randomAlphabetic(10);

        List<HolidayData> holidays = new ArrayList<>();
        // The holiday date is tomorrow, written as day without a leading zero, short month name
        // and two-digit year. The true flag is later compared against getRepeat.
        HolidayData holidayData = new HolidayData(RandomStringUtils.randomAlphanumeric(10), LocalDate.now().plusDays(1).toString("d/MMM/yy"), true);
        holidays.add(holidayData);

        List<WorkWeekData> weekDays = new ArrayList<>();
        // Work day reused in the second edit: Monday from 08:00 to 17:00.
        WorkWeekData WorkWeekDate = new WorkWeekData("Monday", "08:00", "17:00");
        weekDays.add(WorkWeekDate);


        CalendarView calendarView = calendarDialog.addCalendar().name(calendarName).save();
        // The first edit renames the calendar, removes every work week day and adds one holiday,
        // so the work week is expected to be empty and one holiday present.
        calendarView = calendarView.edit().name(calendarName2).deleteWorkWeek().addHolidays(holidays).save();
        assertThat("Calendar name is updated", calendarView.getName(), is(calendarName2));
        assertThat(String.format("Updated calendar [%s] show up in the calendars list", calendarName), calendarView.getCalendarNames().contains(calendarName2), is(true));
        assertThat("Work week days all deleted", calendarView.getWorkweek().size(), is(0));
        assertThat("Holiday added successfully", calendarView.getHolidays().size(), is(1));

        // Index 0 is safe because the line above asserts that exactly one holiday exists.
        HolidayData actualHoliday = calendarView.getHolidays().get(0);
        assertThat("Holiday name is correct", actualHoliday.getName(), is(holidayData.getName()));
        assertThat("Holiday date is correct", actualHoliday.getDate(), is(holidayData.getDate()));
        assertThat("Holiday repeat is correct", actualHoliday.getRepeat(), is(holidayData.getRepeat()));

        // The second edit adds Monday back and removes the holiday. doWait runs before the view is
        // read again.
        calendarView = calendarView.edit().addWorkweek(weekDays).deleteHolidays().save();
        calendarView.doWait();
        assertThat("Work week day added successfully", calendarView.getWorkweek().size(), is(1));

        // The weekday is matched ignoring case, so the check holds whatever capitalisation the
        // view shows the day in.
        Optional<WorkWeekData> dateOptional = calendarView.getWorkweek().stream().filter(w -> w.getWeekday().equalsIgnoreCase(WorkWeekDate.getWeekday())).findFirst();
        assertThat(String.format("Work week day added for [%s]", WorkWeekDate.getWeekday()), dateOptional.isPresent(), is(true));
        WorkWeekData actualDate = dateOptional.get();
        assertThat("Start time for weekday [%s] is correct", actualDate.getStart(), is(WorkWeekDate.getStart()));
        assertThat("End time for weekday [%s] is correct", actualDate.getEnd(), is(WorkWeekDate.getEnd()));
        assertThat("Holiday deleted successfully", calendarView.getHolidays().size(), is(0));
    }


    @Test
    public void edit_sla_calendar() {

        String calendarName = RandomStringUtils.randomAlphanumeric(20);
        String calendarName2 = RandomStringUtils.randomAlphabetic(10);

        List<HolidayData> holidays = new ArrayList<>();
        HolidayData holidayData = new HolidayData(RandomStringUtils.randomAlphanumeric(10), LocalDate.now().plusDays(1).toString("d/MMM/yy"), true);
        holidays.add(holidayData);

        List<WorkWeekData> weekDays = new ArrayList<>();
        WorkWeekData workWeekMonday = new WorkWeekData("Monday", "08:00", "17:00");
        weekDays.add(workWeekMonday);


        CalendarView calendarView = calendarDialog.addCalendar().name(calendarName).save();
        // Within one edit the work week is cleared before Monday is added, so exactly one work day
        // is expected afterwards.
        calendarView = calendarView.edit()
                .name(calendarName2)
                .deleteWorkWeek()
                .addWorkweek(weekDays)
                .addHolidays(holidays).save();

        assertThat("Calendar name is updated", calendarView.getName(), is(calendarName2));
        assertThat(String.format("Updated calendar [%s] show up in the calendars list", calendarName), calendarView.getCalendarNames().contains(calendarName2), is(true));
        assertThat("Work week deleted and then Monday work day added", calendarView.getWorkweek().size(), is(1));
        assertThat("Holiday added successfully", calendarView.getHolidays().size(), is(1));

        HolidayData actualHoliday = calendarView.getHolidays().get(0);
        assertThat("Holiday name is correct", actualHoliday.getName(), is(holidayData.getName()));
        assertThat("Holiday date is correct", actualHoliday.getDate(), is(holidayData.getDate()));
        assertThat("Holiday repeat is correct", actualHoliday.getRepeat(), is(holidayData.getRepeat()));
        // Only the holidays are removed in this edit, so the Monday added earlier should still be
        // there.
        calendarView = calendarView.edit().deleteHolidays().save();
        calendarView.doWait();
        assertThat("There should be one work day from before", calendarView.getWorkweek().size(), is(1));

        Optional<WorkWeekData> dateOptional = calendarView.getWorkweek().stream().filter(w -> w.getWeekday().equalsIgnoreCase(workWeekMonday.getWeekday())).findFirst();
        assertThat(String.format("Work week day added for [%s]", workWeekMonday.getWeekday()), dateOptional.isPresent(), is(true));
        WorkWeekData actualDate = dateOptional.get();
        assertThat("Start time for weekday [%s] is correct", actualDate.getStart(), is(workWeekMonday.getStart()));
        assertThat("End time for weekday [%s] is correct", actualDate.getEnd(), is(workWeekMonday.getEnd()));

        assertThat("Holiday deleted successfully", calendarView.getHolidays().size(), is(0));
    }
}
