/*
 * Creates a working-hours calendar through the calendar REST client and checks what the intervals
 * client returns for it. The calendar uses the Australia/Sydney zone and seven working-time
 * entries: Monday to Saturday, with Wednesday split into two blocks and no Sunday entry. The first
 * query asks for all intervals in a Monday-to-Sunday range. The second asks for the intervals that
 * make up 21 working hours from Monday midnight, and the length of each returned interval is
 * checked in order.
 */
package it.com.tormevex.servicedesk.rest.workinghours;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.client.workinghours.Calendar;
import it.com.tormevex.servicedesk.client.workinghours.CalendarClient;
import it.com.tormevex.servicedesk.client.workinghours.IntervalsClient;
import it.com.tormevex.servicedesk.client.workinghours.WorkingTime;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsNot;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.Before;
import org.junit.Test;

public class IntervalsApiTest extends BaseServiceDeskIntegrationTest {
    private CalendarClient calendarClient;
    private IntervalsClient intervalsClient;

    @Before
    public void setup() {
        // Both clients are built from the same environment data, but only the calendar client logs
        // in, as admin, before each test.
        calendarClient = new CalendarClient(environmentData());
        intervalsClient = new IntervalsClient(environmentData());
        calendarClient.loginAs("admin");
    }

    @Test
    public void testIntervals() {
        List<WorkingTime> workingTimes = Lists.newArrayList();
        workingTimes.add(WorkingTime.builder().setWeekday("monday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(18)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("tuesday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(11)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("wednesday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(11)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("wednesday").setStart(hoursToMilliseconds(14)).setEnd(hoursToMilliseconds(18)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("thursday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(18)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("friday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(18)).setDisabled(false).build());
        workingTimes.add(WorkingTime.builder().setWeekday("saturday").setStart(hoursToMilliseconds(8)).setEnd(hoursToMilliseconds(12)).setDisabled(false).build());


        // Context and holidays are empty, so the working times alone decide the intervals.
        Calendar calendar = Calendar.builder()
                .setName("Test Calendar")
                .setContext(Maps.newHashMap())
                .setTimezoneId("Australia/Sydney")
                .setHolidays(Lists.newArrayList())
                .setWorkingTimes(workingTimes).build();
        Calendar createdCalendar = calendarClient.create(calendar);

        // Both interval queries below address the calendar by this returned id.
        MatcherAssert.assertThat(createdCalendar.getId(), IsNot.not(Matchers.nullValue()));
        MatcherAssert.assertThat(createdCalendar.getWorkingTimes(), Matchers.hasSize(7));

        // Both ends are built in the calendar's own zone, so midnight here is midnight for the
        // calendar; getMillis then passes absolute epoch milliseconds.
        DateTime start = new DateTime(2013, 10, 7, 0, 0, DateTimeZone.forID("Australia/Sydney"));
        DateTime end = new DateTime(2013, 10, 13, 23, 59, DateTimeZone.forID("Australia/Sydney"));
        List<Interval> intervals = intervalsClient.getIntervalsForStartEnd(createdCalendar.getId(), start.getMillis(), end.getMillis());
        // Seven intervals, one per working-time entry from Monday to Saturday, since Sunday has no
        // entry.
        MatcherAssert.assertThat(intervals, Matchers.hasSize(7));

        //21 working hours from the beginning of monday end on thursday at 09:00
        start = new DateTime(2013, 10, 7, 0, 0, DateTimeZone.forID("Australia/Sydney"));
        long duration = hoursToMilliseconds(21);
        intervals = intervalsClient.getIntervalsForStartDuration(createdCalendar.getId(), start.getMillis(), duration);
        MatcherAssert.assertThat(intervals, Matchers.hasSize(5));

        // Each length is end minus start: Monday 8 to 18 gives 10h (10 so far), Tuesday 3h (13),
        // Wednesday morning 3h (16), Wednesday afternoon 4h (20), and Thursday only 8 to 9 for the
        // last 1h (21).
        MatcherAssert.assertThat(intervals.get(0).getEndMillis() - intervals.get(0).getStartMillis(), Is.is(hoursToMilliseconds(10)));
        MatcherAssert.assertThat(intervals.get(1).getEndMillis() - intervals.get(1).getStartMillis(), Is.is(hoursToMilliseconds(3)));
        MatcherAssert.assertThat(intervals.get(2).getEndMillis() - intervals.get(2).getStartMillis(), Is.is(hoursToMilliseconds(3)));
        MatcherAssert.assertThat(intervals.get(3).getEndMillis() - intervals.get(3).getStartMillis(), Is.is(hoursToMilliseconds(4)));
        MatcherAssert.assertThat(intervals.get(4).getEndMillis() - intervals.get(4).getStartMillis(), Is.is(hoursToMilliseconds(1)));
    }

    private long hoursToMilliseconds(int i) {
        // The long literals make the product long, so 21 gives 75,600,000; int arithmetic would
        // overflow from 597 hours upward.
        return i * 60L * 60L * 1000L;
    }
}
