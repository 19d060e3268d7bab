/*
 * Integration test that checks the new-participants automation "when" handler reports only the
 * users added to a request, not those kept or removed. Before each test, setUp builds a project
 * with a random key and seven users, and logs the clients in. The test then creates a request as
 * the customer and sets a first participant list as the agent. Only after that does it register
 * the handler, replace the list, poll for the rule message and decode the participant set.
 * Registering the handler between the two updates means the second update is the change whose
 * message gets checked.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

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
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@SuppressWarnings("unchecked")
@Category(CanAffectOtherTests.class)
public class NewParticipantsEventWhenHandlerTest extends AutomationRestTest {
    private static final Gson GSON = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the generic Set<String> type at runtime, so Gson
     * decodes the message value as a set of usernames rather than a raw collection; any duplicate
     * names collapse into one entry.
     */
    private static final Type GSON_PARTICIPANTS_SET_TYPE = new TypeToken<Set<String>>() {
    }.getType();
    private static final String MODULE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin";
    /**
     * The full handler key is the plugin key, a colon, then the module name, and this is what
     * setupWhenTest registers.
     */
    private static final String COMPLETE_WHEN_HANDLER_KEY = MODULE_KEY + ":new-participants-when-handler";
    /**
     * Name of the field in the rule message that holds the JSON array of added participant
     * usernames.
     */
    private static final String NEW_PARTICIPANTS_MESSAGE_KEY = "newRequestParticipantKeys";
    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    private static final UserWithRoles AGENT = UserWithRoles.agentUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles NEW_PARTICIPANT_USER1 = UserWithRoles.customerUser();
    private static final UserWithRoles NEW_PARTICIPANT_USER2 = UserWithRoles.customerUser();
    /**
     * In both the original and the updated list, so it must not count as a new participant.
     */
    private static final UserWithRoles EXISTING_PARTICIPANT_USER1 = UserWithRoles.customerUser();
    /**
     * In the original list but left out of the updated one, so the test also shows removals are
     * not reported as additions.
     */
    private static final UserWithRoles EXISTING_REMOVED_PARTICIPANT = UserWithRoles.agentUser();

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    private ProjectResponse project;

    @Before
    public void setUp() {
        // A fresh random 10-character key gives each test run its own project.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> projectUsers = Arrays.asList(ADMIN, AGENT, CUSTOMER_USER, NEW_PARTICIPANT_USER1,
                NEW_PARTICIPANT_USER2, EXISTING_PARTICIPANT_USER1, EXISTING_REMOVED_PARTICIPANT);
        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectUsers);

        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        project = setupResponse.project(projectKey);
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.loginAs(CUSTOMER_USER.getUsername(), CUSTOMER_USER.getPassword());
        // Admin credentials on the automation and backdoor clients are what setupWhenHandler later
        // uses to create the rule.
        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
    }

    @Test
    public void testNewParticipantsWhenHandler() throws JSONException, InterruptedException, MessagingException {
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());
        RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());

        final List<String> originalParticipants = ImmutableList
                .of(EXISTING_PARTICIPANT_USER1.getUsername(), EXISTING_REMOVED_PARTICIPANT.getUsername());

        // The difference between the lists is the expected result: original {existing1, removed}
        // to updated {existing1, new1, new2} adds exactly {new1, new2}.
        final List<String> updatedParticipants = ImmutableList
                .of(EXISTING_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER2.getUsername());

        final List<String> expectedNewParticipants = ImmutableList.of(NEW_PARTICIPANT_USER1.getUsername(), NEW_PARTICIPANT_USER2.getUsername());

        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        final CustomerRequestDTO issueData = getCustomerRequestTestHelper()
                .createRequest(CUSTOMER_USER, customerRequestClient, project, "Get IT help", "My Issue", "My Issue Description");

        // Participant changes are made as the agent, not as the customer who raised the request.
        requestParticipantsClient.as(AGENT.getUsername(), Option.some(AGENT.getPassword()));
        requestParticipantsClient.setRequestParticipants(originalParticipants, issueData.getIssueKey());
        setupWhenHandler(whenActionId);
        requestParticipantsClient.setRequestParticipants(updatedParticipants, issueData.getIssueKey());
        // Asks for the results recorded under this when-action id, expecting one message.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);

        MatcherAssert.assertThat("There is a single rule message response", results.size(), CoreMatchers.is(1));
        // The second poll's list replaces the first, and its first entry supplies the message
        // values read below.
        results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        Map<String, String> responseData = results.get(0).getAllValues();

        Assert.assertEquals("The response must contain the issueId", String.valueOf(issueData.getIssueId()), responseData.get("issueId"));
        Set<String> participants = GSON.fromJson(responseData.get(NEW_PARTICIPANTS_MESSAGE_KEY), GSON_PARTICIPANTS_SET_TYPE);
        // A matching size plus containsAll on a set means the decoded set equals the expected two
        // names, with nothing extra such as the kept or removed user.
        Assert.assertEquals("Every expected participant must be added", expectedNewParticipants.size(), participants.size());
        Assert.assertTrue("The new participants must be only those expected", participants.containsAll(expectedNewParticipants));
    }

    private void setupWhenHandler(String whenActionId) {
        // The handler needs no extra configuration, so an empty map is sent.
        Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        // The rule runs as the admin user in the test project's context.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(ADMIN.getUsername());

        getTestHelper().setupWhenTest("Participants added", projectContext, userContext, COMPLETE_WHEN_HANDLER_KEY, whenData, whenActionId);
    }
}
