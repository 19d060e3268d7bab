/*
 * Integration tests for the service desk SLA configuration REST resource, covering reading a
 * project's calendars and time metrics, appending or replacing them into another project,
 * validating a configuration, removing all configuration, and reading cached validation status and
 * per-metric warnings. Before each test, setUp reads two fixture projects and logs three clients
 * in as the admin user. It then wipes each project and gives it one randomly named 9-to-5 calendar
 * and one SLA that starts on issue creation, stops on resolution set, and has a one-hour project
 * goal and a four-hour default goal. Tests read one project's configuration, or a hand-built one
 * from getConfigurationForErrorTests, and send it to the other project. Responses are compared
 * with expected error objects from the two factory helpers, and failure tests snapshot a
 * configuration before the call and assert it is unchanged after.
 */
package it.com.tormevex.servicedesk.rest.sla;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.ReportClient;
import com.atlassian.servicedesk.webtest.client.SLAConfigurationClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionError;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.atlassian.servicedesk.webtest.json.models.seriesandreport.AddSeriesRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.GoalRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricConfigRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.MetricRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionEntry;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricDefinitionRequest;
import com.atlassian.servicedesk.webtest.json.models.sla.agent.TimeMetricEntry;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.CalendarDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.HolidayDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationAddedResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationError;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationErrorType;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.SLAConfigurationValidationResponse;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.TimeMetricConfigDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.TimeMetricEntryDTO;
import com.atlassian.servicedesk.webtest.json.models.sla.configuration.WorkingTimeDTO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Pair;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.workinghours.Calendar;
import it.com.tormevex.servicedesk.client.workinghours.CalendarClient;
import it.com.tormevex.servicedesk.client.workinghours.WorkingTime;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.sla.ConditionMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.collection.IsArrayWithSize;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static com.atlassian.servicedesk.test.runner.fixtures.UserFixture.createUser;
import static com.google.common.collect.Sets.newHashSet;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.samePropertyValuesAs;
import static org.hamcrest.core.Is.is;

/**
 * Fixture fields are only read through get() inside setUp and the tests, never in field
 * initialisers, so the keys and ids they hold are copied into plain fields at the start of each
 * test.
 */
@RunWith (ServiceDeskStatelessTestRunner.class)
public class SLAConfigurationResourceTest extends BaseServiceDeskIntegrationTest
{
    // The single user behind every client in this class; it creates both projects and
    // authenticates every REST call.
    @Fixture
    private final UserFixture admin = createUser().build();

    // The admin holds both the ADMIN and AGENT roles here, so the same user can drive the
    // configuration endpoints and the agent SLA client that creates time metrics in this project.
    @Fixture
    private final SDProjectFixture projectOne = createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    // Built exactly like projectOne; tests mostly use it as the target of append, replace and
    // validate calls whose payload comes from projectOne.
    @Fixture
    private final SDProjectFixture projectTwo = createProject(admin).withUser(admin, UserRole.ADMIN, UserRole.AGENT).build();

    // Enables the SLA configuration copying feature flag through the testkit backdoor for the
    // whole class, ahead of any test or fixture work that calls the configuration endpoints.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new FeatureFlagRule(
                    backdoor.getTestkit(),
                    newHashSet(SDIntegrationTestFeatureFlags.SLA_CONFIGURATION_COPYING())
            ));

    // Plugin key of INVALID_CONDITION; the invalid goal trigger test expects a load error whose
    // text joins this key, the factory key and the condition id with colons.
    private final String INVALID_PLUGIN_KEY = "invalid.com.atlassian.servicedesk";

    // Used both as the owner entry in calendar contexts and as the plugin key of the real hit
    // conditions; the basic get test asserts the calendar owner equals this value.
    private final String SERVICEDESK_PLUGIN_KEY = "com.atlassian.servicedesk";

    // 1 hour = 3,600,000 ms, the duration of the project-scoped goal created by createSLA and
    // expected in oneHourGoal.
    private final long ONE_HOUR_IN_MILLISECONDS = TimeUnit.HOURS.toMillis(1);

    // 4 hours = 14,400,000 ms, the duration of every default goal built in this class.
    private final long FOUR_HOURS_IN_MILLISECONDS = TimeUnit.HOURS.toMillis(4);

    // Working day end as milliseconds from midnight: 17 hours = 61,200,000 ms.
    private static final long FIVE_PM = TimeUnit.HOURS.toMillis(17);

    // Working day start as milliseconds from midnight: 9 hours = 32,400,000 ms.
    private static final long NINE_AM = TimeUnit.HOURS.toMillis(9);

    // Name given to the hand-built metric in getConfigurationForErrorTests; expected validation
    // errors for that metric carry this same name as their time metric name.
    private static final String INVALID_TIME_METRIC_NAME = "Time metric 1";

    // Custom field id placed on the hand-built metric; the metric itself is given no id, and the
    // expected errors for it use time metric id 0.
    private static final long INVALID_TIME_METRIC_CUSTOM_ID = 1000l;

    // Matches the start condition that createSLA gives every SLA; the get test compares it by
    // equality, and the error tests reuse it as a resolvable start condition.
    private final TimeMetricDefinitionEntry ISSUE_CREATED_DEFINITION = TimeMetricDefinitionEntry.builder()
            .setPluginKey(SERVICEDESK_PLUGIN_KEY).setFactoryKey("issue-created-sla-condition-factory")
            .setConditionId("issue-created-hit-condition").setName("Issue Created").build();

    // Matches the stop condition that createSLA gives every SLA, compared by equality in the get
    // test and reused as a resolvable stop condition.
    private final TimeMetricDefinitionEntry RESOLUTION_SET_CONDITION = TimeMetricDefinitionEntry.builder().setPluginKey(SERVICEDESK_PLUGIN_KEY).setFactoryKey("resolution-sla-condition-factory")
            .setConditionId("resolution-set-hit-condition").setName("Resolution: Set").build();

    // Used only as the pause condition in hand-built configurations; the JQL tests expect no
    // condition error for it, so it must resolve in the target project.
    private final TimeMetricDefinitionEntry STATUS_IN_PROGRESS = TimeMetricDefinitionEntry.builder().setPluginKey(SERVICEDESK_PLUGIN_KEY).setFactoryKey("status-sla-condition-factory")
            .setConditionId("3").setName("Status: In Progress").build();

    // Plugin key, factory key and condition id are all unknown, so start, pause and stop each fail
    // when this entry is used for all three.
    private final TimeMetricDefinitionEntry INVALID_CONDITION = TimeMetricDefinitionEntry.builder().setPluginKey(INVALID_PLUGIN_KEY).setFactoryKey("invalid-factory-key")
              .setConditionId("invalid-condition").setName("Invalid condition").build();

    // The five DTOs below are the shape the configuration endpoint returns; the get test matches
    // them in any order, so weekday strings and times must equal what the server reports.
    private final WorkingTimeDTO MONDAY_9_TO_5 = WorkingTimeDTO.builder().setWeekday("monday")
            .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();

    // Expected Tuesday entry in the get test.
    private final WorkingTimeDTO TUESDAY_9_TO_5 = WorkingTimeDTO.builder().setWeekday("tuesday")
            .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();

    // Expected Wednesday entry in the get test.
    private final WorkingTimeDTO WEDNESDAY_9_TO_5 = WorkingTimeDTO.builder().setWeekday("wednesday")
            .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();

    // Expected Thursday entry in the get test.
    private final WorkingTimeDTO THURSDAY_9_TO_5 = WorkingTimeDTO.builder().setWeekday("thursday")
            .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();

    // Expected Friday entry in the get test.
    private final WorkingTimeDTO FRIDAY_9_TO_5 = WorkingTimeDTO.builder().setWeekday("friday")
            .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();

    // Request-side model for the calendar client, distinct from the WorkingTimeDTO type returned
    // by the configuration endpoint; createCalendar copies this immutable list into a new
    // ArrayList before handing it to the builder.
    private static final List<WorkingTime> WORKING_TIMES_9_TO_5 = ImmutableList.of(
            WorkingTime.builder().setWeekday("monday").setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build(),
            WorkingTime.builder().setWeekday("tuesday").setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build(),
            WorkingTime.builder().setWeekday("wednesday").setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build(),
            WorkingTime.builder().setWeekday("thursday").setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build(),
            WorkingTime.builder().setWeekday("friday").setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build()
    );

    // Exact server message for the JQL warning; it is matched by equality, so any change to the
    // server text breaks every JQL warning assertion.
    private final String INVALID_JQL_MESSAGE = "The JQL criteria you're using is missing some values for specific fields. Either delete the incorrect JQL criteria, or replace it with project specific JQL criteria.";

    // Exact value text the server reports for the issueType='a' goal query.
    private final String INVALID_JQL_VALUE = "The value 'a' does not exist for the field 'issueType'.";

    // Expected warning for a hand-built metric whose goal uses issueType='a': type JQL_WARNING,
    // field "goal jql", time metric id 0, warning flag true. It is built in a field initialiser,
    // which works only because getNewConfigurationError reads no instance fields.
    private final SLAConfigurationError INVALID_JQL_ERROR = getNewConfigurationError(SLAConfigurationErrorType.JQL_WARNING, "goal jql", INVALID_JQL_VALUE, INVALID_JQL_MESSAGE, INVALID_TIME_METRIC_NAME, 0, true);

    // Recreated and logged in for every test in setUp, then used for all configuration get,
    // append, replace, validate and remove calls.
    private SLAConfigurationClient slaConfigurationClient;

    // Creates time metrics through the agent endpoint; only createSLA uses it.
    private ServiceDeskAgentSlaClient serviceDeskAgentSlaClient;

    // Creates the calendars that back the SLA goals; only createCalendar uses it.
    private CalendarClient calendarClient;

    // Per-test state for projectOne, filled by setUp and setupProjectOneSLAs; names are random on
    // every run, so assertions compare against these fields rather than literals.
    private String projectOneProjectKey;
    // Random 10-character name of projectOne's SLA; copies keep this name unchanged.
    private String projectOneMetricName;
    // Random 10-character name of projectOne's calendar as created.
    private String projectOneCalendarName;
    // Name a copied projectOne calendar is expected to carry in the target project after append or
    // replace.
    private String projectOneCalendarNameWithCopyPrefix;
    // Service desk id that every configuration endpoint call for projectOne is keyed by.
    private long projectOneServiceDeskId;
    // Server-assigned id returned by createCalendar, referenced by projectOne goals.
    private int projectOneCalendarId;

    // Same state as the projectOne fields, for projectTwo.
    private String projectTwoProjectKey;
    // Name of projectTwo's SLA; also the expected time metric name in the report warning test.
    private String projectTwoMetricName;
    // Reused by createProjectTwoWithBlockedCalendar when it recreates the calendar.
    private String projectTwoCalendarName;
    // Assigned for symmetry with projectOne; no assertion shown reads it.
    private String projectTwoCalendarNameWithCopyPrefix;
    // Service desk id of projectTwo, the usual target of append, replace and validate.
    private long projectTwoServiceDeskId;
    // Overwritten by createProjectTwoWithBlockedCalendar when the calendar is recreated.
    private int projectTwoCalendarId;

    // Expected goals are built in setup rather than as fields because they carry calendar ids that
    // only exist after createCalendar runs.
    private GoalDTO oneHourGoal;
    // Mirrors createSLA's second GoalRequest: empty JQL, four hours, default flag true.
    private GoalDTO defaultFourHourGoal;
    // Goal with the issueType='a' query, bound to projectOne's calendar.
    private GoalDTO invalidJqlGoalForProjectOne;
    // Same invalid query as the projectOne variant, but bound to projectTwo's calendar.
    private GoalDTO invalidJqlGoalForProjectTwo;

    // Order matters: project keys and service desk ids are read first and clients logged in before
    // the setup helpers run, since both helpers call the clients with those ids.
    @Before
    public void setUp()
    {
        // Fixture values are only available at run time, so they are copied here rather than in
        // field initialisers.
        projectOneProjectKey = projectOne.get().getProjectKey();
        projectOneServiceDeskId = projectOne.get().getServiceDeskId();

        // projectTwo's key and id, read the same way.
        projectTwoProjectKey = projectTwo.get().getProjectKey();
        projectTwoServiceDeskId = projectTwo.get().getServiceDeskId();

        // Each client takes the test environment and then an identity; a call made before
        // authentication would not act as the project admin.
        slaConfigurationClient = new SLAConfigurationClient(environmentData());
        slaConfigurationClient.asUser(admin.get());

        calendarClient = new CalendarClient(environmentData());
        // The calendar client authenticates with username and password rather than the user object
        // the other two clients take.
        calendarClient.loginAs(admin.get().getUsername(), admin.get().getPassword());

        serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(environmentData());
        serviceDeskAgentSlaClient.asUser(admin.get());

        //Create calendar and SLAs for project one and two.
        setupProjectOneSLAs();
        // projectTwo is set up after projectOne; the two helpers touch different service desks, so
        // neither depends on the other's result.
        setupProjectTwoSLAs();
    }

    // Wipes projectOne and recreates exactly one calendar and one SLA, so size checks such as
    // hasSize(1) hold regardless of what earlier runs left behind. It then builds the expected
    // goals from the new calendar id.
    private void setupProjectOneSLAs()
    {
        //Clear the configuration before the test.
        slaConfigurationClient.removeAllConfiguration(projectOneServiceDeskId);

        //Create one calendar for project one.
        projectOneCalendarName = RandomStringUtils.randomAlphanumeric(10);
        // A copied calendar is expected as "Copy of " plus the original; for example, a calendar
        // named abcDEF1234 appears as "Copy of abcDEF1234" in the target project, while metric
        // names are copied unchanged.
        projectOneCalendarNameWithCopyPrefix = "Copy of " + projectOneCalendarName;
        // An empty deletion context value is what createProjectTwoWithBlockedCalendar swaps for
        // "blocked" when a locked calendar is needed.
        projectOneCalendarId = createCalendar(projectOneCalendarName, projectOneServiceDeskId, "");

        //Create one SLA with goals, conditions that reference must mappings for project one.
        projectOneMetricName = RandomStringUtils.randomAlphanumeric(10);
        // The returned entry is ignored; tests read the metric id back from getConfiguration when
        // they need it.
        createSLA(projectOneMetricName, projectOneCalendarId, projectOneProjectKey);

        //Build request data for project one SLA get requests.
        oneHourGoal = GoalDTO.builder().setJqlQuery("project = " + projectOneProjectKey)
                .setDuration(ONE_HOUR_IN_MILLISECONDS).setCalendarId(projectOneCalendarId).setDefaultGoal(false).build();

        // An empty query and the default flag match what createSLA stores, so this goal equals the
        // server's default goal in the get test.
        defaultFourHourGoal = GoalDTO.builder().setJqlQuery("")
                .setDuration(FOUR_HOURS_IN_MILLISECONDS).setCalendarId(projectOneCalendarId).setDefaultGoal(true).build();

        // The server reports issueType='a' as a JQL warning, not an error; the append and replace
        // warning test relies on that to still import the metric.
        invalidJqlGoalForProjectOne = GoalDTO.builder().setJqlQuery("issueType='a'")
                .setDuration(ONE_HOUR_IN_MILLISECONDS).setCalendarId(projectOneCalendarId).setDefaultGoal(false).build();
    }

    // Same steps as setupProjectOneSLAs, for projectTwo, except that the only goal built here is
    // the invalid JQL goal.
    private void setupProjectTwoSLAs()
    {
        //Clear the configuration before the test.
        slaConfigurationClient.removeAllConfiguration(projectTwoServiceDeskId);

        //Create one calendar for project two.
        projectTwoCalendarName = RandomStringUtils.randomAlphanumeric(10);
        // Kept parallel to projectOne's copy-prefixed name.
        projectTwoCalendarNameWithCopyPrefix = "Copy of " + projectTwoCalendarName;
        // Calendar starts unlocked because the deletion context value is empty.
        projectTwoCalendarId = createCalendar(projectTwoCalendarName, projectTwoServiceDeskId, "");

        //Create one SLA with goals, conditions that reference must mappings for project two.
        projectTwoMetricName = RandomStringUtils.randomAlphanumeric(10);
        // Gives projectTwo its own SLA, so append tests expect two metrics and replace tests
        // expect only the copied one.
        createSLA(projectTwoMetricName, projectTwoCalendarId, projectTwoProjectKey);

        //Build request data for project two SLA get requests.
        invalidJqlGoalForProjectTwo = GoalDTO.builder().setJqlQuery("issueType='a'")
                .setDuration(ONE_HOUR_IN_MILLISECONDS).setCalendarId(projectTwoCalendarId).setDefaultGoal(false).build();
    }

    // Creates a Monday-to-Friday 9-to-5 calendar in the America/Sao_Paulo zone through the
    // calendar client and returns the id the server assigns. The context records the owning
    // plugin, the service desk id as a string and the deletion value, which is "" for a normal
    // calendar and "blocked" for the locked calendar used in the failure tests.
    private int createCalendar(String calendarName, long servicedeskId, String blocked)
    {
        // The immutable map is copied into a HashMap, and the working time list into an ArrayList,
        // before being passed to the builder; the timezone set here is the one the get test
        // asserts.
        Calendar calendarRequest = Calendar.builder().setName(calendarName)
                .setTimezoneId("America/Sao_Paulo")
                .setContext(Maps.newHashMap(ImmutableMap.of("owner", SERVICEDESK_PLUGIN_KEY,
                        "serviceDeskId", String.valueOf(servicedeskId),"deletion", blocked)))
                .setWorkingTimes(Lists.newArrayList(WORKING_TIMES_9_TO_5)).build();
        // The created calendar is returned with its server id, which goals must reference.
        Calendar calendarWithin = calendarClient.create(calendarRequest);
        // An int id, stored in the projectOne or projectTwo calendar id fields.
        return calendarWithin.getId();
    }

    // Creates an SLA in the given project through the agent endpoint: start on issue created, no
    // pause conditions, stop on resolution set, a one-hour goal scoped to "project = KEY" and a
    // four-hour default goal, both on the given calendar. It fails the test if the server returns
    // no entry.
    private TimeMetricEntry createSLA(String metricName, int calendarId, String projectKey)
    {
        //Create start, stop condition HitConditionMetadata for all SLAs.
        TimeMetricDefinitionRequest timeMetricDefinitionRequest = new TimeMetricDefinitionRequest(ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_ISSUE_CREATED),
                new ArrayList<>(),
                ConditionMetadata.buildDefinition(ConditionMetadata.HIT_COND_RESOLUTION_SET));

        //Create 1 hour, 4 hours default goals for all SLAs.
        List<GoalRequest> goalRequests = Lists.newArrayList(
                new GoalRequest(Option.none(), "project = " + projectKey, Option.some(ONE_HOUR_IN_MILLISECONDS), Option.some(calendarId), false),
                new GoalRequest(Option.none(), "", Option.some(FOUR_HOURS_IN_MILLISECONDS), Option.some(calendarId), true));

        //Use goals and conditions created above to build SLA.
        MetricConfigRequest metricConfigRequest = new MetricConfigRequest(Option.some(timeMetricDefinitionRequest), Option.some(goalRequests));
        // No id is supplied, so the server assigns one; only the name and configuration are sent.
        MetricRequest metricRequest = new MetricRequest(Option.none(), Option.some(metricName), Option.some(metricConfigRequest));
        // Keyed by project key rather than service desk id, unlike the configuration client.
        TimeMetricEntry timeMetricEntry = serviceDeskAgentSlaClient.createTimeMetric(projectKey, metricRequest);
        // Fails setup early with a clear message instead of letting later configuration assertions
        // fail obscurely.
        Assert.assertNotNull("Failed to create time metric", timeMetricEntry);
        // Returned for callers that need the created entry; every caller shown here ignores it.
        return timeMetricEntry;
    }

    // Builds an in-memory configuration that is never stored, with exactly one start, one pause
    // and one stop entry, the optional goal and a default goal, plus a calendar with only Monday 9
    // to 5. The metric always carries projectOne's key and fixed name and custom field id,
    // whichever service desk it is later validated or appended against.
    private SLAConfigurationDTO getConfigurationForErrorTests(final TimeMetricDefinitionEntry timeMetricDefinitionEntryStart, final TimeMetricDefinitionEntry timeMetricDefinitionEntryPause,
                                                              final TimeMetricDefinitionEntry timeMetricDefinitionEntryStop, final GoalDTO goal)
    {
        //Create default goal for project one.
        GoalDTO defaultGoal = GoalDTO.builder().setJqlQuery("")
                .setDuration(FOUR_HOURS_IN_MILLISECONDS).setCalendarId(projectOneCalendarId).setDefaultGoal(true).build();

        //Create Time metric entry with supplied conditions.
        TimeMetricDefinitionDTO timeMetricDefinitionDTO = TimeMetricDefinitionDTO.builder()
                .setStart(Lists.newArrayList(timeMetricDefinitionEntryStart))
                .setPause(Lists.newArrayList(timeMetricDefinitionEntryPause))
                .setStop(Lists.newArrayList(timeMetricDefinitionEntryStop))
                .build();

        // Goal order is the optional goal first and the default goal last; a null goal leaves only
        // the default goal, which produces no JQL warning.
        List<GoalDTO> allGoals = new ArrayList<>();
        // The invalid goal trigger test passes null so that only condition errors are reported.
        if (goal != null)
        {
            // The supplied goal keeps its own calendar id, which may belong to either project.
            allGoals.add(goal);
        }
        // The default goal is always present and always uses projectOne's calendar id.
        allGoals.add(defaultGoal);

        // Goals and condition definition are wrapped together as the metric's config.
        TimeMetricConfigDTO timeMetricConfigDTO = TimeMetricConfigDTO.builder()
                .setGoals(allGoals)
                .setDefinition(timeMetricDefinitionDTO).build();

        //Build time metric config with defined goal and conditions.
        TimeMetricEntryDTO timeMetricEntryDTO = TimeMetricEntryDTO.builder().setProjectKey(projectOneProjectKey)
                .setName(INVALID_TIME_METRIC_NAME).setCustomFieldId(INVALID_TIME_METRIC_CUSTOM_ID).setConfig(timeMetricConfigDTO).build();

        //Create calendar dto with a single Monday 9 to 5 working time.
        List<CalendarDTO> calendars = Lists.newArrayList(CalendarDTO.builder().addContext(Maps.newHashMap(ImmutableMap.of("owner", SERVICEDESK_PLUGIN_KEY, "serviceDeskId", String.valueOf(projectOneServiceDeskId))))
                .setName("Calendar for goal triggers").addWorkingTime(MONDAY_9_TO_5).build());

        //Create configuration data to be uploaded to servicedesk.
        return SLAConfigurationDTO.builder().setCalendars(calendars)
                .setTimeMetrics(Lists.newArrayList(timeMetricEntryDTO)).build();
    }

    // Plain factory for an expected error. It reads no instance fields, which is what allows
    // INVALID_JQL_ERROR to call it from a field initialiser. A timeMetricId of 0 is what tests
    // pass for metrics that were never saved.
    private SLAConfigurationError getNewConfigurationError(final SLAConfigurationErrorType errorType, final String field, final String value, final String message, final String timeMetricName, final int timeMetricId, final boolean warning)
    {
        // Every property is set explicitly, so tests comparing with equality or
        // samePropertyValuesAs check the full error.
        return SLAConfigurationError.builder().setType(errorType).setField(field).setValue(value).setMessage(message)
                .setTimeMetricName(timeMetricName).setTimeMetricId(timeMetricId).setWarning(warning)
                .build();
    }

    // Expected calendar creation error: the type is fixed to CALENDAR_CREATION, warning is false,
    // and no time metric name or id is set.
    private SLAConfigurationError getConfigurationErrorForCalendars(final String field, final String value, final String message)
    {
        // Errors that need warning true, such as the empty work week, are built with
        // getNewConfigurationError instead.
        return SLAConfigurationError.builder().setType(SLAConfigurationErrorType.CALENDAR_CREATION)
                .setField(field).setValue(value).setMessage(message).setWarning(false).build();
    }

    // Checks that reading projectOne's configuration returns exactly what setupProjectOneSLAs
    // created: one calendar with its name, owner, timezone, working days and permission flags, and
    // one SLA with its conditions and both goals.
    @Test
    public void getSLAConfiguration_basic_configuration_as_admin_should_succeed()
    {
        //Get the configuration for project one.
        SLAConfigurationDTO configuration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Test calendars of retrieved configuration.
        assertThat(configuration.getCalendars(), hasSize(1));
        // Safe to index only because the previous assertion proved exactly one calendar exists.
        CalendarDTO calendarDTO = configuration.getCalendars().get(0);
        // Compares against the random name chosen in setup; the original calendar keeps its name
        // without the copy prefix.
        assertThat("Calendar name should return what it was set to", calendarDTO.getName(),is(projectOneCalendarName));
        // The owner value comes from the context map set in createCalendar.
        assertThat("Calendar context should return that it was created by service desk", calendarDTO.getContext().get("owner"),is(SERVICEDESK_PLUGIN_KEY));
        // createCalendar adds no holidays, so none are expected back.
        assertThat("Calendar should have no holidays", calendarDTO.getHolidays(),is(empty()));
        // Order-independent, because the server may return weekdays in any order.
        assertThat("Calendar working times should be Monday to Friday, 9 to 5", calendarDTO.getWorkingTimes(),containsInAnyOrder(MONDAY_9_TO_5, TUESDAY_9_TO_5, WEDNESDAY_9_TO_5, THURSDAY_9_TO_5, FRIDAY_9_TO_5));
        // Matches the timezone id set in createCalendar.
        assertThat(calendarDTO.getTimezoneId(), is("America/Sao_Paulo"));
        // The admin is expected to be able to update this calendar.
        assertThat(calendarDTO.getCanUpdate(), is(true));
        // The admin is expected to be able to delete this calendar.
        assertThat(calendarDTO.getCanDelete(), is(true));
        // The calendar is expected to be reported as not deletable, even though its deletion
        // context is empty.
        assertThat(calendarDTO.getDeletable(), is(false));

        //Test time metric entries of retrieved configuration.
        assertThat("Project should only have 1 Time Metric (SLA)", configuration.getTimeMetrics(),hasSize(1));
        // One metric is guaranteed by the preceding size assertion.
        TimeMetricEntryDTO timeMetricEntryDTO = configuration.getTimeMetrics().get(0);
        // Metric name and project key must round-trip from createSLA.
        assertThat(timeMetricEntryDTO.getName(), is(projectOneMetricName));
        // The project key is part of each exported metric.
        assertThat(timeMetricEntryDTO.getProjectKey(), is(projectOneProjectKey));

        //Test time metric definitions of retrieved configuration.
        TimeMetricDefinitionDTO definition = timeMetricEntryDTO.getConfig().getDefinition();
        // The DTO lists mirror the request built in createSLA: one start entry, an empty pause
        // list and one stop entry.
        assertThat("Time Metric should have only one start condition", definition.getStart(),hasSize(1));
        // Compared by equality, so plugin key, factory key, condition id and display name must all
        // match.
        assertThat("Start condition should be Issue Created", definition.getStart(),containsInAnyOrder(ISSUE_CREATED_DEFINITION));
        // createSLA passes an empty pause list.
        assertThat("Time Metric should have no Pause conditions", definition.getPause(), is(empty()));
        // Exactly one stop entry is expected.
        assertThat("Time Metric should have only one stop condition", definition.getStop(),hasSize(1));
        // The stop entry must match RESOLUTION_SET_CONDITION field for field.
        assertThat("Time Metric Stop condition should be Resolution: Set", definition.getStop(),containsInAnyOrder(RESOLUTION_SET_CONDITION));

        //Test time metric goals of retrieved configuration.
        List<GoalDTO> goals = timeMetricEntryDTO.getConfig().getGoals();
        // Both goals from createSLA must be present.
        assertThat("Time Metric should have two goals", goals, hasSize(2));
        // Goals are compared by equality, including calendar id and default flag, in either order.
        assertThat("Time Metric goals should be 1 hour, and 4 hours with no JQL", goals, containsInAnyOrder(oneHourGoal, defaultFourHourGoal));
    }

    // Appending projectOne's configuration to projectTwo must add one calendar and one metric
    // without warnings, and leave projectTwo holding both sets: its own calendar under its own
    // name, projectOne's calendar under the copy prefix, and both metric names unchanged.
    @Test
    public void appendSLAConfiguration_basic_configuration_as_admin_should_have_project_one_and_project_twos_configuration()
    {
        //Get configuration of project one.
        slaConfigurationClient.asUser(admin.get());
        // This configuration is sent back unchanged as the append payload.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Append project one configuration to project two.
        SLAConfigurationAddedResponse slaConfigurationAddedResponse = slaConfigurationClient.appendToConfiguration(projectTwoServiceDeskId, projectOneConfiguration);

        //Check response contains that one configuration was added, with no warnings.
        assertThat(slaConfigurationAddedResponse.getCalendarsAdded(), is(1));
        // The counts report what was added, not the total afterwards.
        assertThat(slaConfigurationAddedResponse.getTimeMetricsAdded(), is(1));
        // Every goal JQL references a valid project key, so no warnings are expected.
        assertThat(slaConfigurationAddedResponse.getValidationWarnings(), is(empty()));

        //Get configuration for project two after append configuration finished.
        SLAConfigurationDTO projectTwoConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Check that project two has project one and project two calendars.
        List<CalendarDTO> calendars = projectTwoConfiguration.getCalendars();
        // One original calendar plus one copied calendar.
        assertThat("After append configuration should have two calendars", calendars, hasSize(2));
        // Names are compared rather than whole DTOs, since ids differ between projects.
        List<String> calendarNames = calendars.stream().map(CalendarDTO::getName).collect(Collectors.toList());
        // Only the copied calendar gains the "Copy of " prefix.
        assertThat("Calendars should contain all calendars from project one and project two", calendarNames, containsInAnyOrder(projectOneCalendarNameWithCopyPrefix, projectTwoCalendarName));

        //Test that project two has project one and project two SLAs.
        assertThat("After append configuration should have two Time Metric configurations", projectTwoConfiguration.getTimeMetrics(), hasSize(2));
        // Metric names are compared because ids differ between projects.
        List<String> metricNames = projectTwoConfiguration.getTimeMetrics().stream().map(TimeMetricEntryDTO::getName).collect(Collectors.toList());
        // Metric names are kept as-is when copied.
        assertThat("Time metrics should contain all metrics from project one and project two", metricNames, containsInAnyOrder(projectOneMetricName, projectTwoMetricName));

    }

    // Appending projectOne's configuration to itself must fail with HTTP 400, because both the
    // metric name and its custom field id already exist there. The project must then be left
    // exactly as it was.
    @Test
    public void appendSLAConfiguration_appending_configuration_with_errors_as_admin_should_result_in_no_change()
    {
        //Get configuration for project one.
        slaConfigurationClient.asUser(admin.get());
        // The snapshot taken here is later compared with the configuration read after the failed
        // append.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Append project one to project one, with error because name and custom field are not unique.
        ErrorCollectionResponse errorCollectionResponse = slaConfigurationClient.appendToConfigurationWithError(projectOneServiceDeskId,
                projectOneConfiguration, HttpStatusCode.BAD_REQUEST);

        //Check response contains the two validation errors for unique metric name and unique custom field.
        assertThat("Append with conflicting names should result in error", errorCollectionResponse.getErrors(), hasSize(2));
        // Errors without a field are global and go to the left side of the partition; errors with
        // a field go to the right. Both collisions are expected to be field errors.
        Pair<Iterable<ErrorCollectionError>, Iterable<ErrorCollectionError>> partition = Iterables.partition(errorCollectionResponse.getErrors(), error -> error.getField().isEmpty());
        // The iterables are copied into immutable lists so size checks and streams can run on
        // them.
        List<ErrorCollectionError> globalErrors = ImmutableList.copyOf(partition.left());
        // Expected to hold both collision errors.
        List<ErrorCollectionError> fieldErrors = ImmutableList.copyOf(partition.right());
        // A global error here would mean the failure came from something other than the two
        // collisions.
        assertThat("Expect there to be 0 global errors", globalErrors, hasSize(0));
        // One error for the duplicate name and one for the duplicate custom field.
        assertThat("Expect there to be 2 field errors", fieldErrors, hasSize(2));
        // Messages are matched exactly and in any order.
        assertThat("Append field errors should be due to collisions in metric name and custom field", fieldErrors.stream().map(ErrorCollectionError::getErrorMessage).collect(Collectors.toList()), containsInAnyOrder("SLA name must be unique", "The custom field id is already assigned to a different SLA."));
        // The field is an Option; getOrNull unwraps it so the field names can be compared as
        // strings.
        assertThat("Failing fields should be unique metric name and unique custom field", fieldErrors.stream().map(ErrorCollectionError::getField).map(Option::getOrNull).collect(Collectors.toList()), containsInAnyOrder("unique metric name", "unique custom field"));
        // The reason key identifies the add operation as the one that failed.
        assertThat("Append fail should be due to add error", errorCollectionResponse.getReasonKey(), is("sd.sla.configuration.add.error"));

        //Test that failed append did not change anything in project one.
        SLAConfigurationDTO newProjectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);
        // Whole-DTO equality proves the failed append left nothing behind, neither a calendar nor
        // a metric.
        assertThat("New and old configurations should match exactly", newProjectOneConfiguration, is(projectOneConfiguration));
    }

    // Replacing projectTwo's configuration with projectOne's must add one calendar and one metric
    // without warnings, and leave projectTwo with only the copied calendar (copy-prefixed) and
    // projectOne's metric name.
    @Test
    public void replaceSLAConfiguration_basic_configuration_as_admin_should_have_project_twos_configuration()
    {
        //Get the configuration for project one.
        slaConfigurationClient.asUser(admin.get());
        // The source configuration is read from projectOne and sent unchanged.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Replace all SLAs and Calendars in project two with project one.
        SLAConfigurationAddedResponse slaConfigurationAddedResponse = slaConfigurationClient.replaceConfiguration(projectTwoServiceDeskId, projectOneConfiguration);

        //Check response contains that one configuration was added, with no warnings.
        assertThat(slaConfigurationAddedResponse.getCalendarsAdded(), is(1));
        // Counts match the append case: one of each.
        assertThat(slaConfigurationAddedResponse.getTimeMetricsAdded(), is(1));
        // The copied JQL refers to projectOne, which exists, so no warnings are expected.
        assertThat(slaConfigurationAddedResponse.getValidationWarnings(), is(empty()));

        //Get configuration for project two after replace configuration finished.
        SLAConfigurationDTO projectTwoConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Check that project two has only the project one calendar.
        List<CalendarDTO> calendars = projectTwoConfiguration.getCalendars();
        // Replace removed projectTwo's own calendar, leaving only the copy.
        assertThat("After append configuration should have one calendar", calendars, hasSize(1));
        // Names are extracted for comparison.
        List<String> calendarNames = calendars.stream().map(CalendarDTO::getName).collect(Collectors.toList());
        // projectTwo's original calendar name must be gone.
        assertThat("Calendars should contain only calendars from project one", calendarNames, containsInAnyOrder(projectOneCalendarNameWithCopyPrefix));

        //Test that project two has only the project one SLA.
        assertThat("After append configuration should have one Time Metric", projectTwoConfiguration.getTimeMetrics(), hasSize(1));
        // Metric names are extracted for comparison.
        List<String> metricNames = projectTwoConfiguration.getTimeMetrics().stream().map(TimeMetricEntryDTO::getName).collect(Collectors.toList());
        // projectTwo's original metric must be gone.
        assertThat("Time metrics should contain only metrics from project one", metricNames, containsInAnyOrder(projectOneMetricName));
    }

    // Replacing into a project whose calendar is locked must fail with HTTP 400 and a single lock
    // error, leaving projectTwo's configuration unchanged.
    @Test
    public void replaceSLAConfiguration_with_errors_as_admin_should_result_in_no_change()
    {
        //Create a locked calendar on project two that will cause replace configuration to fail.
        slaConfigurationClient.asUser(admin.get());
        // Recreates projectTwo with a calendar whose deletion context is "blocked"; this must
        // happen before the snapshot so the snapshot includes it.
        createProjectTwoWithBlockedCalendar();

        //Get configuration for project one and two.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);
        // Snapshot compared with the state after the failed replace.
        SLAConfigurationDTO beforeConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Replace configuration of project two with project one, fails because calendar is locked by other product.
        ErrorCollectionResponse errorCollectionResponse = slaConfigurationClient.replaceConfigurationWithError(projectTwoServiceDeskId,
                projectOneConfiguration, HttpStatusCode.BAD_REQUEST);

        //Check response contains one error for locked calendar.
        assertThat("Replace with locked calendar should result in error", errorCollectionResponse.getErrors(), hasSize(1));
        // The message is matched exactly as the server produces it.
        assertThat("Replace error should be due to calendar in use by other plugin", errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("This calendar is locked by spitest"));
        // Replace failures share the add error reason key.
        assertThat("Replace fail should be due to add error", errorCollectionResponse.getReasonKey(), is("sd.sla.configuration.add.error"));

        //Test that failed replace did not change anything in project two.
        SLAConfigurationDTO afterConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);
        // Equality shows the delete half of the replace did not run, or was undone.
        assertThat("New and old configurations should match exactly", afterConfiguration, is(beforeConfiguration));
    }

    // A configuration exported from projectOne must validate cleanly against projectTwo both as an
    // append (false) and as a replace (true); the boolean is the replace flag.
    @Test
    public void validateSLAConfiguration_successful_configuration_should_return_no_errors()
    {
        //Get configuration for project one.
        slaConfigurationClient.asUser(admin.get());
        // Source configuration for both validation calls.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Validate successful configuration.
        SLAConfigurationValidationResponse response = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, projectOneConfiguration, false);

        //Test configuration did not have errors.
        assertThat("Configuration jql and goal triggers are valid and operation is not replace, should not return errors.",
                response.getSlaConfigurationErrors(), is(empty()));

        // Validate successful configuration with replace.
        response = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, projectOneConfiguration, true);

        //Test configuration did not have errors.
        assertThat("Configuration jql, goal triggers and reports are valid with no warnings, should not return errors.",
                response.getSlaConfigurationErrors(), is(empty()));
    }

    // A hand-built configuration whose goal JQL is issueType='a' must produce exactly one error,
    // equal in every property to INVALID_JQL_ERROR.
    @Test
    public void validateSLAConfiguration_invalid_jql_configuration_should_return_errors()
    {
        //Get configuration with invalid JQL goal for project two.
        slaConfigurationClient.asUser(admin.get());
        // Valid start, pause and stop entries isolate the JQL warning as the only expected error.
        SLAConfigurationDTO slaConfigurationDTO = getConfigurationForErrorTests(ISSUE_CREATED_DEFINITION, STATUS_IN_PROGRESS, RESOLUTION_SET_CONDITION, invalidJqlGoalForProjectTwo);

        //Validate invalid configuration.
        List<SLAConfigurationError> slaConfigurationErrors = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, slaConfigurationDTO, false).getSlaConfigurationErrors();

        //Test configuration had errors and they were correct.
        assertThat("Configuration jql is invalid, should return correct error details. Received : " + slaConfigurationErrors, slaConfigurationErrors, contains(samePropertyValuesAs(INVALID_JQL_ERROR)));
    }

    // A configuration whose start, pause and stop entries are all INVALID_CONDITION, with no extra
    // goal, must produce four errors: a warning for each condition and one non-warning load error
    // for the metric.
    @Test
    public void validateSLAConfiguration_invalid_goal_trigger_configuration_should_return_errors()
    {
        //Get configuration with invalid goal condition for all goal triggers for project two.
        slaConfigurationClient.asUser(admin.get());
        // The null goal leaves only the default goal, so no JQL warning is mixed into the results.
        SLAConfigurationDTO slaConfigurationDTO = getConfigurationForErrorTests(INVALID_CONDITION, INVALID_CONDITION, INVALID_CONDITION, null);

        //Create 4 errors for calendar conditions (start, pause, stop) and instance (is null)
        final SLAConfigurationError startError = getNewConfigurationError(SLAConfigurationErrorType.CALENDAR_CONDITIONS_WARNING, "start condition", INVALID_CONDITION.getName(), "Condition not found in project", INVALID_TIME_METRIC_NAME, 0, true);

        // Same shape as the start warning, for the pause field.
        final SLAConfigurationError pauseError = getNewConfigurationError(SLAConfigurationErrorType.CALENDAR_CONDITIONS_WARNING, "pause condition", INVALID_CONDITION.getName(), "Condition not found in project", INVALID_TIME_METRIC_NAME, 0, true);

        // Same shape, for the stop field.
        final SLAConfigurationError stopError = getNewConfigurationError(SLAConfigurationErrorType.CALENDAR_CONDITIONS_WARNING, "stop condition", INVALID_CONDITION.getName(), "Condition not found in project", INVALID_TIME_METRIC_NAME, 0, true);

        // Field and value are null, and warning is false, so this error blocks the import unlike
        // the three condition warnings. Its message ends with pluginKey:factoryKey:conditionId of
        // INVALID_CONDITION.
        final SLAConfigurationError instanceError = getNewConfigurationError(SLAConfigurationErrorType.TIME_METRIC, null, null, "Could not load this condition from server : invalid.com.atlassian.servicedesk:invalid-factory-key:invalid-condition", INVALID_TIME_METRIC_NAME, 0, false);

        //Validate invalid configuration.
        List<SLAConfigurationError> slaConfigurationErrors = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, slaConfigurationDTO, false).getSlaConfigurationErrors();

        //Test configuration had errors and they were correct.
        assertThat("Goal triggers are invalid, should return errors.", slaConfigurationErrors, not(empty()));
        // containsInAnyOrder matches by equality, so the server must not return a fifth error.
        assertThat("Start, pause and stop goal triggers are invalid, should return details of each error", slaConfigurationErrors, containsInAnyOrder(startError, pauseError, stopError, instanceError));
    }

    // Validating a replace of projectTwo must warn when a report in projectTwo uses the SLA that
    // the replace would remove.
    @Test
    public void validateSLAConfiguration_report_referencing_old_sla_in_replace_should_return_errors()
    {
        // The report client is separate and needs its own authentication.
        slaConfigurationClient.asUser(admin.get());
        //Create report client for test.
        ReportClient reportClient = new ReportClient(environmentData());
        // Authenticated as the same admin.
        reportClient.asUser(admin.get());

        //Get configuration for project one and project two.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);
        // Read to find the id of the metric the report will reference.
        SLAConfigurationDTO projectTwoConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Test project two has one time metric entry for error creation.
        assertThat("Project should have one time metric.", projectTwoConfiguration.getTimeMetrics().size(), is(1));

        //Create report on project two for the time metric about to be replaced.
        long timeMetricId = projectTwoConfiguration.getTimeMetrics().get(0).getId();
        // A time-metric elapsed-time series bound to projectTwo's existing metric id.
        AddSeriesRequest addSeriesRequest = new AddSeriesRequest("sd.series.type.time.metric.elapsed.time", "label", "red", "", timeMetricId);
        // Creates "report 1" in projectTwo using that series; the expected warning names this
        // report.
        reportClient.createReport(projectTwoProjectKey, "1000", projectTwoServiceDeskId, "report 1", 1, Lists.newArrayList(addSeriesRequest), null);

        //Create error about report 'report 1' using the time metric.
        SLAConfigurationError expectedError = getNewConfigurationError(SLAConfigurationErrorType.REPORT_WARNING, "report", "report 1", "report 1 uses SLA", projectTwoMetricName, (int) timeMetricId, true);

        //Validate the replace of project two configuration with project ones.
        List<SLAConfigurationError> slaConfigurationErrors = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, projectOneConfiguration, true).getSlaConfigurationErrors();

        //Test configuration had errors and that errors was the correct report error.
        assertThat("Report references sla to be replaced, should return errors.", slaConfigurationErrors, not(empty()));
        // Only the first error is checked, by property values; it must name the report, the
        // existing metric name and its id narrowed to int.
        assertThat("Configuration jql is invalid, should return correct error details.", slaConfigurationErrors.get(0), samePropertyValuesAs(expectedError));

    }

    // Validating projectOne's configuration as an append to projectTwo must fail with two errors
    // once projectTwo already holds an SLA carrying projectOne's metric name.
    @Test
    public void validateSLAConfiguration_time_metric_already_exists_should_return_error()
    {
        //Create project one SLA for project two.
        slaConfigurationClient.asUser(admin.get());
        // Puts an SLA named projectOneMetricName into projectTwo, backed by projectOne's calendar
        // id, to force both collisions.
        createSLA(projectOneMetricName, projectOneCalendarId, projectTwoProjectKey);

        //Get configuration for project one.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Test project one has one time metric entry for error creation.
        assertThat("Project should have one time metric.", projectOneConfiguration.getTimeMetrics().size(), is(1));

        //Create errors about invalid name and invalid custom field id.
        int metricId = projectOneConfiguration.getTimeMetrics().get(0).getId();
        // Errors name the incoming metric, projectOne's, with its id from the source
        // configuration, and both are non-warnings.
        final SLAConfigurationError uniqueMetricNameError = getNewConfigurationError(SLAConfigurationErrorType.TIME_METRIC, "unique metric name", null, "SLA name must be unique", projectOneMetricName, metricId, false);
        // Same metric, for the custom field collision.
        final SLAConfigurationError uniqueCustomFieldError = getNewConfigurationError(SLAConfigurationErrorType.TIME_METRIC, "unique custom field", null, "The custom field id is already assigned to a different SLA.", projectOneMetricName, metricId, false);

        //Validate configuration change.
        List<SLAConfigurationError> slaConfigurationErrors = slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, projectOneConfiguration, false).getSlaConfigurationErrors();

        //Configuration has errors for metric already exists, test
        assertThat("Time metric already exists within project, should return correct error details.", slaConfigurationErrors, containsInAnyOrder(uniqueMetricNameError, uniqueCustomFieldError));

    }

    // Four invalid calendars sent together must produce one error each, in the same order as the
    // calendar list.
    @Test
    public void validateSLAConfiguration_calendar_creation_errors_should_be_returned()
    {
        /*- No calendar name error
          - Invalid workday error
          - Holiday missing date error
          - Empty working week error
         -- */
        slaConfigurationClient.asUser(admin.get());
        // Its time metrics are reused unchanged so that only the calendars are invalid.
        SLAConfigurationDTO projectOneConfiguration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Calendar name null error
        CalendarDTO calendarWithNoName = CalendarDTO.builder().setTimezoneId(DateTimeZone.UTC.getID())
                .addWorkingTime(MONDAY_9_TO_5).build();
        // The calendar has a timezone and a working day but no name, and a null name leads to a
        // null value in the error.
        final SLAConfigurationError calendarNameEmptyError = getConfigurationErrorForCalendars("name", null,
                "Calendar name must not be empty");

        //invalid workday error
        WorkingTimeDTO invalidWorkday = WorkingTimeDTO.builder().setWeekday("m")
                .setStart(NINE_AM).setEnd(FIVE_PM).setDisabled(false).build();
        // The weekday "m" is not a full weekday string, which the server rejects.
        CalendarDTO calendarWithInvalidWorkday = CalendarDTO.builder().setName("Calendar with invalid workday")
                .addWorkingTime(invalidWorkday).build();
        // For this error the value field carries the calendar's name.
        SLAConfigurationError invalidWorkdayError = getConfigurationErrorForCalendars("workweek", calendarWithInvalidWorkday.getName(),
                "Weekday must be specified for all entries in the work week");

        // missing work week error.
        CalendarDTO calendarWithEmptyWorkWeek = CalendarDTO.builder().setName("Calendar with empty work week").build();
        // The only calendar problem in this test reported as a warning; it carries no metric name
        // and id 0.
        SLAConfigurationError missingWorkwWeekError = getNewConfigurationError(SLAConfigurationErrorType.CALENDAR_CREATION, "workweek empty",
                calendarWithEmptyWorkWeek.getName(), "Work week must have at least one work day", null, 0, true);

        // missing holiday date error.
        CalendarDTO calendarWithHolidayDateMissing = CalendarDTO.builder().setName("Calendar with holiday date missing")
                .addWorkingTime(MONDAY_9_TO_5)
                .addHoliday(HolidayDTO.builder().setName("invalid holiday").setRecurring(false).build())
                .build();
        // Only type, field and warning are set here; samePropertyValuesAs compares every property,
        // so the properties left unset must match what the server returns for them.
        SLAConfigurationError invalidHolidayError = SLAConfigurationError.builder().setType(SLAConfigurationErrorType.CALENDAR_CREATION)
                .setField("holiday date").setWarning(false).build();

        // Calendar order here fixes the expected order of the errors.
        SLAConfigurationDTO configurationDTO = SLAConfigurationDTO.builder().setTimeMetrics(projectOneConfiguration.getTimeMetrics())
                .setCalendars(Lists.newArrayList(calendarWithNoName, calendarWithInvalidWorkday, calendarWithHolidayDateMissing, calendarWithEmptyWorkWeek)).build();

        // contains checks order as well as count, so errors must come back name, workday, holiday
        // date, then empty work week.
        assertThat("There are calendar validation errors, calendar name, invalid working, missing holiday date and empty work week errors should be returned.", slaConfigurationClient.validateConfiguration(projectTwoServiceDeskId, configurationDTO, false).getSlaConfigurationErrors(), contains(samePropertyValuesAs(calendarNameEmptyError), samePropertyValuesAs(invalidWorkdayError), samePropertyValuesAs(invalidHolidayError), samePropertyValuesAs(missingWorkwWeekError)));
    }

    // A configuration that carries only a JQL warning must still import, both by append and by
    // replace, and each response must list that warning.
    @Test
    public void appendSLAConfiguration_replaceSLAConfiguration_with_warnings_should_be_successful_and_return_warnings()
    {
        //Get configuration with invalid JQL goal for project one.
        slaConfigurationClient.asUser(admin.get());
        // Built with projectOne's calendar id in its goal and applied to projectTwo.
        SLAConfigurationDTO slaConfigurationDTO = getConfigurationForErrorTests(ISSUE_CREATED_DEFINITION, STATUS_IN_PROGRESS, RESOLUTION_SET_CONDITION, invalidJqlGoalForProjectOne);

        //Validate append configuration with warnings.
        SLAConfigurationAddedResponse slaConfigurationAddedResponse = slaConfigurationClient.appendToConfiguration(projectTwoServiceDeskId, slaConfigurationDTO);

        //Check response contains that one configuration was added, with one jql warning about invalid jql goal.
        assertThat(slaConfigurationAddedResponse.getCalendarsAdded(), is(1));
        // The warning does not stop the metric from being added.
        assertThat(slaConfigurationAddedResponse.getTimeMetricsAdded(), is(1));
        // Compared by equality with the field-level expected error, which uses metric id 0.
        assertThat("SLAConfiguration had a jQL warning, should return a correct warning list.", slaConfigurationAddedResponse.getValidationWarnings(), contains(INVALID_JQL_ERROR));

        // Validate replaceSLAConfiguration with warnings.
        slaConfigurationAddedResponse = slaConfigurationClient.replaceConfiguration(projectTwoServiceDeskId, slaConfigurationDTO);

        //Check response contains that one configuration was added, with one jql warning about invalid jql goal.
        assertThat(slaConfigurationAddedResponse.getCalendarsAdded(), is(1));
        // Replace on the just-appended state still reports one calendar and one metric added.
        assertThat(slaConfigurationAddedResponse.getTimeMetricsAdded(), is(1));
        // The same warning is expected again.
        assertThat("SLAConfiguration had a jQL warning, should return a correct warning list.", slaConfigurationAddedResponse.getValidationWarnings(), contains(INVALID_JQL_ERROR));
    }

    // Removing all configuration from a project with a locked calendar must fail with one lock
    // error and the remove reason key, and leave the configuration unchanged.
    @Test
    public void removeAllSLAConfiguration_used_calendar_cannot_be_deleted_should_result_in_no_change()
    {
        //Create a locked calendar on project two that will prevent future deletions.
        slaConfigurationClient.asUser(admin.get());
        // The blocked calendar is what makes the remove fail.
        createProjectTwoWithBlockedCalendar();

        //Get configuration for project two.
        SLAConfigurationDTO beforeConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Delete all configuration on project two, will be fail.
        ErrorCollectionResponse errorCollectionResponse = slaConfigurationClient.removeAllConfigurationWithError(projectTwoServiceDeskId, HttpStatusCode.BAD_REQUEST);

        //Check response contains one error for locked calendar.
        assertThat("Delete with locked calendar should result in error", errorCollectionResponse.getErrors(), hasSize(1));
        // Same exact lock message as in the replace failure.
        assertThat("Delete error should be due to calendar in use by other plugin", errorCollectionResponse.getErrors().get(0).getErrorMessage(), is("This calendar is locked by spitest"));
        // The remove operation has its own reason key, distinct from the add one.
        assertThat("Delete fail should be due to remove error", errorCollectionResponse.getReasonKey(), is("sd.sla.configuration.remove.error"));

        //Get configuration for project two after failed delete.
        SLAConfigurationDTO afterConfiguration = slaConfigurationClient.getConfiguration(projectTwoServiceDeskId);

        //Check that project two was untouched by the failed delete.
        assertThat("New and old configurations should match exactly", afterConfiguration, is(beforeConfiguration));
    }

    // The cached validation map for projectOne must mark its only SLA as valid (true) under that
    // SLA's id.
    @Test
    public void getCachedValidationStatusForSLAs_returns_correct_values_for_true_validation_statuses()
    {
        //Get configuration for project one on which getting the status will be tested.
        slaConfigurationClient.asUser(admin.get());
        // Read to find the metric id to look up in the map.
        SLAConfigurationDTO configuration = slaConfigurationClient.getConfiguration(projectOneServiceDeskId);

        //Test project one has one time metric entry for status get request.
        assertThat("Project should have one time metric.", configuration.getTimeMetrics().size(), is(1));

        //Get validation status for successful config.
        int timeMetricId = configuration.getTimeMetrics().get(0).getId();
        // Left holds the raw response on failure; right maps metric id to whether it validated
        // without issues.
        Either<ClientResponse, Map<Integer, Boolean>> cachedValidationStatusForSLAs = slaConfigurationClient.getCachedValidationStatusForSLAs(projectOneServiceDeskId);

        //Success with valid data, test response
        assertThat("REST call should be successful for valid project.", cachedValidationStatusForSLAs.isRight(), is(true));
        // Calling get() on right is guarded by the isRight assertion just above.
        assertThat("There is one sla with no errors, should return (id, true) value.", cachedValidationStatusForSLAs.right().get(), hasEntry(timeMetricId, true));

    }

    // After appending a metric with a JQL warning to projectOne, the cached map must show the
    // original SLA as true and the imported one as false.
    @Test
    public void getCachedValidationStatusForSLAs_returns_correct_values_for_false_validation_statuses()
    {
        //Get configuration with invalid JQL goal for project two.
        slaConfigurationClient.asUser(admin.get());
        // The goal uses projectTwo's calendar id but is appended to projectOne.
        SLAConfigurationDTO slaConfigurationDTO = getConfigurationForErrorTests(ISSUE_CREATED_DEFINITION, STATUS_IN_PROGRESS, RESOLUTION_SET_CONDITION, invalidJqlGoalForProjectTwo);

        //Append project two configuration with invalid jql to test SLA, and keep the original SLA
        slaConfigurationClient.appendToConfiguration(projectOneServiceDeskId, slaConfigurationDTO);

        //Get configuration for project one, test 2 SLAs saved,1 with and 1 without JQL warnings for status get request.
        Integer[] sortedConfiguration = getSortedConfiguration(slaConfigurationClient.getConfiguration(projectOneServiceDeskId));
        // One original metric plus one imported metric.
        assertThat("Project should have two time metrics after successful configuration import.", sortedConfiguration, IsArrayWithSize.arrayWithSize(2));
        // Sorted ascending, index 0 is taken as the SLA from setUp; this relies on the imported
        // metric getting a larger id.
        int timeMetricId = sortedConfiguration[0];
        // The larger id is taken as the imported metric with the JQL warning.
        int timeMetricWithWarningId = sortedConfiguration[1];

        //Success with valid data, test response
        Either<ClientResponse, Map<Integer, Boolean>> cachedValidationStatusForSLAs = slaConfigurationClient.getCachedValidationStatusForSLAs(projectOneServiceDeskId);
        // The Either matcher checks the right side without a separate isRight assertion.
        assertThat("There is one sla with no errors, should return (id, true) value.", cachedValidationStatusForSLAs, EitherMatchers.isRight(hasEntry(timeMetricId, true)));
        // A false entry marks the metric that has stored warnings.
        assertThat("There is sla with a jql warning, should return (id, false) value.", cachedValidationStatusForSLAs, EitherMatchers.isRight(hasEntry(timeMetricWithWarningId, false)));

    }

    // After the same import, the warnings endpoint must return the JQL warning, now carrying the
    // saved metric's id, for the imported metric and nothing for the original.
    @Test
    public void getValidationWarningsForTimeMetric__returns_correct_warnings_after_copy_configuration()
    {
        //Get configuration with invalid JQL goal for project two.
        slaConfigurationClient.asUser(admin.get());
        // Same configuration as the cached status test.
        SLAConfigurationDTO slaConfigurationDTO = getConfigurationForErrorTests(ISSUE_CREATED_DEFINITION, STATUS_IN_PROGRESS, RESOLUTION_SET_CONDITION, invalidJqlGoalForProjectTwo);

        //Append project two configuration with invalid jql to test SLA, and keep the original SLA
        slaConfigurationClient.appendToConfiguration(projectOneServiceDeskId, slaConfigurationDTO);

        //Get configuration for project one, test 2 SLAs saved,1 with and 1 without JQL warnings for status get request.
        Integer[] sortedConfiguration = getSortedConfiguration(slaConfigurationClient.getConfiguration(projectOneServiceDeskId));
        // Confirms the append stored a second metric.
        assertThat("Project should have two time metrics after successful configuration import.", sortedConfiguration, IsArrayWithSize.arrayWithSize(2));
        // The lower id is the metric created in setUp.
        int timeMetricId = sortedConfiguration[0];
        // The higher id is the imported metric; its saved id replaces the 0 used in
        // INVALID_JQL_ERROR.
        int timeMetricWithWarningId = sortedConfiguration[1];

        //Create one warning error for imported SLA with jql warning
        SLAConfigurationError invalidJqlWarning = getNewConfigurationError(SLAConfigurationErrorType.JQL_WARNING, "goal jql", INVALID_JQL_VALUE, INVALID_JQL_MESSAGE, INVALID_TIME_METRIC_NAME, timeMetricWithWarningId, true);

        //Test that time metric has the correct warnings in response.
        assertThat("Time metric has warnings, should return the warnings in response.", slaConfigurationClient.getValidationWarningsForTimeMetric(projectOneServiceDeskId, timeMetricWithWarningId).getSlaConfigurationErrors(),
                contains(invalidJqlWarning));

        //Test time metric that has no warnings.
        assertThat("Time metric has no warnings, should return an empty list.", slaConfigurationClient.getValidationWarningsForTimeMetric(projectOneServiceDeskId, timeMetricId).getSlaConfigurationErrors(),
                empty());
    }


    // Replaces projectTwo's state with a calendar whose deletion context is "blocked" under the
    // same name, plus a fresh SLA, and updates projectTwoCalendarId to the new calendar.
    private void createProjectTwoWithBlockedCalendar()
    {
        //Clear the configuration before the test.
        slaConfigurationClient.removeAllConfiguration(projectTwoServiceDeskId);

        // The "blocked" value is what the remove and replace failure tests depend on.
        projectTwoCalendarId = createCalendar(projectTwoCalendarName, projectTwoServiceDeskId, "blocked");

        //Create one SLA with goals, conditions that reference must mappings for project two.
        createSLA(projectTwoMetricName, projectTwoCalendarId, projectTwoProjectKey);

    }

    // Returns the ids of all time metrics in ascending order as a boxed array; for example, ids 12
    // and 7 give [7, 12].
    private Integer[] getSortedConfiguration(SLAConfigurationDTO configuration)
    {
        // The result is boxed Integer[] so it can be checked with IsArrayWithSize.
        return configuration.getTimeMetrics().stream().map(TimeMetricEntryDTO::getId).sorted().toArray(Integer[]::new);
    }
}
