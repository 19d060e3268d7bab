/*
 * Integration test for the service desk's SLA calendars REST endpoint. Before each test it renames
 * every existing calendar to a unique random numeric name and creates thirteen more
 * Monday-to-Friday calendars through the calendar client. It then reads them all back, sorted by
 * name, as the expected list. The smoke test fetches the endpoint and checks two things: entry
 * zero is the built-in default calendar, and the entries after it are the stored calendars in name
 * order. Request and response logging is written to the log rule's stream.
 */
package it.com.tormevex.servicedesk.rest.sla.calendars;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.FailureOnlyPrintStream;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.jayway.restassured.config.LogConfig;
import com.jayway.restassured.config.RestAssuredConfig;
import com.jayway.restassured.response.ValidatableResponse;

import it.com.tormevex.servicedesk.client.workinghours.Calendar;
import it.com.tormevex.servicedesk.client.workinghours.CalendarClient;
import it.com.tormevex.servicedesk.client.workinghours.WorkingTime;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.RestAssuredClient;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.collectors.CollectorsUtil.toImmutableList;
import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static com.jayway.restassured.RestAssured.withArguments;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class SlaCalendarsResourceTest extends BaseServiceDeskIntegrationTest {

    /**
     * Expected name and description of the first entry the endpoint returns, which is not among
     * the calendars listed through the client.
     */
    private static final String DEFAULT_NAME = "Default 24/7 calendar";
    private static final String DEFAULT_DESCRIPTION = "This is the default calendar used when no calendar is assigned to an SLA goal.";

    @Rule
    public final FailureOnlyPrintStream log = new FailureOnlyPrintStream();

    /**
     * Applies the working-hours new-page feature flag around each test through the testkit
     * backdoor.
     */
    @Rule
    public final TestRule classRule =
            new FeatureFlagRule(
                    backdoor.getTestkit(),
                    ImmutableSet.of(
                            SDIntegrationTestFeatureFlags.WORKING_HOURS_NEW_PAGE()
                    )
            );

    @Fixture
    private final UserFixture admin = createUser().build();

    @Fixture
    private final SDProjectFixture project = createProject(admin).withUser(admin, ADMIN, AGENT).build();

    /**
     * All calendar reads and writes in setup go through this client, logged in as the admin
     * fixture user.
     */
    private CalendarClient calendarClient = new CalendarClient(environmentData()).loginAs(admin.get().getUsername(), admin.get().getPassword());
    private long testServiceDeskId;
    /**
     * Names handed out so far in the current test, which buildCalendarName checks to keep every
     * name unique.
     */
    private Set<String> testCalendarNames;
    private List<Calendar> testCalendars;

    @Before
    public void before() {
        testServiceDeskId = project.get().getServiceDeskId();
        // Reset for each test so names from an earlier run do not count as taken.
        testCalendarNames = new HashSet<>();
        Map<String, String> context = buildCalendarContext(testServiceDeskId);
        final FailureOnlyPrintStream log = this.log;

        log.println();

        // Existing calendars get fresh unique names too, so every stored calendar has a 13-digit
        // name and sorting by name gives one well-defined order.
        calendarClient.getAllCalendars(context).forEach((final Calendar calendar) -> {
            final String name = buildCalendarName();
            final String description = RandomStringUtils.randomNumeric(13);
            log.printf("updating calendar <%s> name <%s> description <%s>%n", calendar.getName(), name, description);
            calendar.setName(name);
            calendar.setDescription(description);
            calendarClient.update(calendar);
        });

        log.println();
        IntStream.range(0, 13).forEach((final int i) -> {
            final String name = buildCalendarName();
            final String description = RandomStringUtils.randomNumeric(13);
            log.printf("new calendar #%d name <%s> description <%s>%n", i, name, description);
            createCalendar(testServiceDeskId, name);
        });

        // Read back after creation so that server-assigned ids are captured; sorting by name
        // reproduces the order the test expects after the default entry.
        testCalendars = calendarClient.getAllCalendars(context).stream().sorted(Comparator.comparing(Calendar::getName)).collect(toImmutableList());

        // Logged indices start the stored calendars at 1, matching their positions in the response
        // after the default entry at index 0.
        log.printf("%nexpected calendar [0]: (-1, %s, %s)%n", DEFAULT_NAME, DEFAULT_DESCRIPTION);
        IntStream.range(0, testCalendars.size())
                .forEach((final int i) -> log.printf(
                        "expected calendar [%d]: (%s, %s, %s)%n",
                        i + 1, testCalendars.get(i).getId(), testCalendars.get(i).getName(), testCalendars.get(i).getDescription()
                ));

        log.printf("%nactual response:%n%n");
    }

    @Test
    public void get__smoke_test() {
        // The response log is routed into the rule's stream through LogConfig.defaultStream, so it
        // appears alongside the expected listing printed in setup.
        ValidatableResponse response = RestAssuredClient.given(admin.get(), baseUrl())
                .config(
                        RestAssuredConfig.config()
                                .logConfig(
                                        LogConfig.logConfig()
                                                .defaultStream(log)
                                )
                )
                .when()
                .get(String.format("rest/servicedesk/1/servicedesk/%d/sla/calendars", testServiceDeskId))
                .then()
                .log().all()
                .body(
                        "[0].id",
                        nullValue()
                )
                .body("[0].name",
                        is(DEFAULT_NAME)
                )
                .body("[0].description",
                        is(DEFAULT_DESCRIPTION)
                )
                .body("[0].inherentlyEditable",
                        is(false)
                )
                .body("[0].inherentlyDeletable",
                        is(false)
                )
                .body("", hasSize(1 + testCalendars.size()));

        // Calendar i of the sorted list must sit at response index i + 1. For example, with 13
        // created and 2 renamed calendars, the response has 16 entries and the last stored one is
        // at index 15.
        IntStream.range(0, testCalendars.size())
                .forEach((final int i) -> response
                        .content("[%d].id", withArguments(i + 1), is(testCalendars.get(i).getId()))
                        .content("[%d].name", withArguments(i + 1), is(testCalendars.get(i).getName()))
                        .content("[%d].description", withArguments(i + 1), is(testCalendars.get(i).getDescription()))
                        .content("[%d].inherentlyEditable", withArguments(i + 1), is(true))
                        .content("[%d].inherentlyDeletable", withArguments(i + 1), is(true))
                );
    }

    /**
     * Each created calendar belongs to the given service desk through its context, uses the
     * Asia/Shanghai time zone and a random 13-digit description, and has working times on the five
     * weekdays only.
     */
    private void createCalendar(final long serviceDeskId, final String calendarName) {
        final Calendar calendarRequest = Calendar.builder()
                .setName(calendarName)
                .setDescription(RandomStringUtils.randomNumeric(13))
                .setTimezoneId("Asia/Shanghai")
                .setContext(buildCalendarContext(serviceDeskId))
                .setWorkingTimes(
                        ImmutableList.of(
                                buildWorkingTime("monday"),
                                buildWorkingTime("tuesday"),
                                buildWorkingTime("wednesday"),
                                buildWorkingTime("thursday"),
                                buildWorkingTime("friday")
                        )
                )
                .build();

        // Only the name affects the expected ordering; the server's id and stored description are
        // picked up later by the read-back in before().
        calendarClient.create(calendarRequest);
    }

    /**
     * Draws 13-digit numeric names until one has not been used before. Since all names have the
     * same length, string order equals numeric order.
     */
    private String buildCalendarName() {
        final String name = RandomStringUtils.randomNumeric(13);

        // Set.add returns false for a name already present, so a collision triggers another random
        // draw instead of a duplicate name.
        if (!testCalendarNames.add(name)) {
            return buildCalendarName();
        }

        return name;
    }

    private WorkingTime buildWorkingTime(final String day) {
        // Working day runs from hour 9 to hour 17, expressed in milliseconds: 9 hours is 32400000
        // and 17 hours is 61200000.
        return WorkingTime.builder()
                .setStart(TimeUnit.HOURS.toMillis(9))
                .setEnd(TimeUnit.HOURS.toMillis(17))
                .setWeekday(day)
                .setDisabled(false)
                .build();
    }

    /**
     * The same owner and service desk id context is used for listing and for creating, so the
     * listing returns the calendars made in setup; the id is passed as a decimal string.
     */
    private Map<String, String> buildCalendarContext(final long serviceDeskId) {
        return ImmutableMap.of(
                "owner", "com.atlassian.servicedesk",
                "serviceDeskId", String.valueOf(serviceDeskId)
        );
    }
}
