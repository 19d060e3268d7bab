/*
 * Checks that the new-participants when-handler reports only the participants added to a request,
 * leaving out those already present and those removed. setUp builds a project with seven users and
 * logs the customer request client in as the customer and the automation and backdoor clients as
 * admin; the class rule restores an empty data set and then enables the custom email notifications
 * flag. The test creates a request and sets its participants before the rule exists. It then
 * registers the rule, replaces the participant list and polls for one message. The participant
 * keys in that message are parsed from JSON and compared with the two added users.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClientWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Tests for new participants when handler integration
 * Checks correct data passed through the Automation Rules
 */
public class NewParticipantsEventWhenHandlerTest extends AutomationRestTest {

    /**
     * The anonymous TypeToken subclass captures the generic type Set<String>, so Gson can parse
     * the message value into a set of strings.
     */
    private static final Gson GSON = new Gson();
    private static final Type GSON_PARTICIPANTS_SET_TYPE = new TypeToken<Set<String>>(){}.getType();

    private static final String MODULE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin";
    private static final String COMPLETE_WHEN_HANDLER_KEY = MODULE_KEY + ":new-participants-when-handler";
    /**
     * Data key of the rule message whose value is a JSON array of the added participants.
     */
    private static final String NEW_PARTICIPANTS_MESSAGE_KEY = "newRequestParticipantKeys";

    private final static UserWithRoles ADMIN = UserWithRoles.adminUser();
    private final static UserWithRoles AGENT = UserWithRoles.agentUser();
    private final static UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    /**
     * These users are distinct from CUSTOMER_USER and are used only as request participants.
     */
    private final static UserWithRoles NEW_PARTICIPANT_USER1 = UserWithRoles.customerUser();
    private final static UserWithRoles NEW_PARTICIPANT_USER2 = UserWithRoles.customerUser();
    private final static UserWithRoles EXISTING_PARTICIPANT_USER1 = UserWithRoles.customerUser();
    /**
     * An agent-role user that is a participant at first and is left out of the updated list.
     */
    private final static UserWithRoles EXISTING_REMOVED_PARTICIPANT = UserWithRoles.agentUser();

    private ProjectResponse project;

    @ClassRule
    public static TestRule classRule  = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS())));


    @Before
    public void setUp() {
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        // Every user that later appears in a participant list is created with the project.
        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, Arrays.asList(ADMIN, AGENT, CUSTOMER_USER, NEW_PARTICIPANT_USER1, NEW_PARTICIPANT_USER2, EXISTING_PARTICIPANT_USER1, EXISTING_REMOVED_PARTICIPANT));
        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        this.project = setupResponse.project(projectKey);
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword()));
        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
    }

    @Test
    public void testNewParticipantsWhenHandler() throws JSONException, InterruptedException, MessagingException {
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());

        // Built from the base URL; credentials are passed on each setRequestParticipantsJava call.
        RequestParticipantsClientWrapper requestParticipantsClient = new RequestParticipantsClientWrapper(getEnvironmentData().getBaseUrl());

        List<String> originalParticipants = ImmutableList.of(EXISTING_PARTICIPANT_USER1.getUsername(), EXISTING_REMOVED_PARTICIPANT.getUsername());
        List<String> updatedParticipants = ImmutableList.of(EXISTING_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER2.getUsername());
        // From original [existing1, removed] to updated [existing1, new1, new2], only new1 and
        // new2 are additions; existing1 stays and removed is dropped.
        List<String> expectedNewParticipants = ImmutableList.of(NEW_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER2.getUsername());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper()
                    .createRequest(CUSTOMER_USER, customerRequestClient, project, "Get IT help", "My Issue", "My Issue Description");
        // Set before the rule is registered, so this first participant change is not expected
        // among the polled messages.
        requestParticipantsClient.setRequestParticipantsJava(AGENT.getUsername(), AGENT.getPassword(), originalParticipants, (String) issueData.get("issueKey"));
        setupWhenHandler(whenActionId);
        // This replacement is the change the rule is expected to report.
        requestParticipantsClient.setRequestParticipantsJava(AGENT.getUsername(), AGENT.getPassword(), updatedParticipants, (String) issueData.get("issueKey"));
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        MatcherAssert.assertThat("There is a single rule message response", results.size(), CoreMatchers.is(1));

        // The results are fetched again, and the data of the first message is read from the new
        // list.
        results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        Map<String, Object> responseData = results.get(0).getData();
        Assert.assertEquals("The response must contain the issueId", issueData.get("issueId"), responseData.get("issueId").toString());

        // The value is read through toString and parsed as JSON into a set.
        Set<String> participants = GSON.fromJson(responseData.get(NEW_PARTICIPANTS_MESSAGE_KEY).toString(),GSON_PARTICIPANTS_SET_TYPE);
        // Size equality plus containsAll pins the set to exactly {new1, new2}; if existing1 were
        // also reported, the size would be 3 and this check would fail.
        Assert.assertEquals("Every expected participant must be added", expectedNewParticipants.size(), participants.size());
        Assert.assertTrue("The new participants must be only those expected", participants.containsAll(expectedNewParticipants));
    }

    /**
     * Registers a rule scoped to the project, run as the admin, with empty when data and the
     * new-participants handler key.
     */
    private void setupWhenHandler(String whenActionId) {
        //Create rule
        Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(ADMIN.getUsername());
        getTestHelper().setupWhenTest(
                "Participants added",
                projectContext,
                userContext,
                COMPLETE_WHEN_HANDLER_KEY,
                whenData,
                whenActionId);
    }
}
