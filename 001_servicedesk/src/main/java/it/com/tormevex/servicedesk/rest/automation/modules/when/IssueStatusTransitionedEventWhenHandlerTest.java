/*
 * Integration test that checks the status-transitioned automation trigger reports a request's old
 * and new status. setUp builds a fresh project with admin, agent and customer users under a random
 * key, and switches the automation and backdoor clients to the admin. The test first moves a new
 * customer request to SUPPORT_STATUS, then registers the trigger, then moves the request to
 * CUSTOMER_STATUS, so only the second move should produce a rule message. The message carries
 * status IDs. These are turned back into names by searching the transitions offered in issue
 * snapshots that the agent fetches with the IssueClient.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.mail.MessagingException;

import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.json.JSONException;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * tests the issue status transition when handler
 */
@Category(CanAffectOtherTests.class)
public class IssueStatusTransitionedEventWhenHandlerTest extends AutomationRestTest {

    /**
     * Status names that are used both as transition targets and as the expected names resolved
     * from the rule message.
     */
    public static final String SUPPORT_STATUS = "Waiting for support";
    public static final String CUSTOMER_STATUS = "Waiting for customer";
    /**
     * Keys in the rule message's values that hold the status ID before and after the transition.
     */
    private final static String STATUS_TRANSITION_FROM_KEY = "statustransitioned-from";
    private final static String STATUS_TRANSITION_TO_KEY = "statustransitioned-to";
    private final static UserWithRoles ADMIN = UserWithRoles.adminUser();
    private final static UserWithRoles AGENT = UserWithRoles.agentUser();
    private final static UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();

    private ProjectResponse project;
    /**
     * Created once per test instance; getIssueWithKey logs it in as the agent before every fetch.
     */
    private IssueClient issueClient = new IssueClient(environmentData());

    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setUp() {

        // A random key keeps each test's project, rules and requests apart from those of earlier
        // runs.
        final String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> projectUsers = Arrays.asList(ADMIN, AGENT, CUSTOMER_USER);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectUsers);

        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        project = setupResponse.project(projectKey);

        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
    }

    @Test
    public void IssueStatusTransition__test_standard_issue_transition() throws JSONException, InterruptedException, MessagingException {
        //setup
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());
        // The request is created by the customer in the "Get IT help" request type.
        final CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        final CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(
                CUSTOMER_USER, customerRequestClient, project,
                "Get IT help", "My Fixed Issue", "My Issue Description");
        final String issueKey = issueData.getIssueKey();

        //setup go into a known state
        Issue initialIssueState = getIssueWithKey(issueKey);
        // Moves the request to a known status before the handler exists, so this transition
        // produces no message and the later one starts from SUPPORT_STATUS.
        transitionStatusForIssueWithKey(initialIssueState, SUPPORT_STATUS);
        // Fetched again after the move, so its transitions are those offered from SUPPORT_STATUS,
        // including the one to CUSTOMER_STATUS.
        Issue supportIssueState = getIssueWithKey(issueKey);

        //setup the handler
        setupWhenHandler(whenActionId);

        //make some changes to the issue
        transitionStatusForIssueWithKey(supportIssueState, CUSTOMER_STATUS);

        //check result
        List<RuleMessageResponse> results =
                getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        // Exactly one message is expected because the first transition happened before the handler
        // was registered.
        MatcherAssert.assertThat("There must be a rule message response", results.size(), Is.is(1));
        Map<String, String> responseData = results.get(0).getAllValues();
        MatcherAssert.assertThat("Response must contain the issueId", responseData.get("issueId"), Is.is(String.valueOf(issueData.getIssueId())));
        // The "from" ID is looked up among the initial snapshot's transitions, which include the
        // move to SUPPORT_STATUS. If the ID matches that transition's target, the name resolves to
        // "Waiting for support".
        assertEqualStatus(initialIssueState, responseData.get(STATUS_TRANSITION_FROM_KEY), Is.is(SUPPORT_STATUS));
        // The "to" ID is looked up in the snapshot taken at SUPPORT_STATUS, whose transitions
        // include the one targeting CUSTOMER_STATUS.
        assertEqualStatus(supportIssueState, responseData.get(STATUS_TRANSITION_TO_KEY), Is.is(CUSTOMER_STATUS));
    }

    /**
     * Resolves statusId to a name through issueState's transitions and matches that name. If no
     * transition targets the ID, it throws NoSuchElementException rather than failing the
     * assertion.
     */
    private void assertEqualStatus(Issue issueState, String statusId, Matcher expected) {
        String initialStatusName = getStatusNameWithId(issueState, statusId);
        MatcherAssert.assertThat(initialStatusName, expected);
    }

    /**
     * Registers the status-transitioned when handler for this project, running as the agent, under
     * handlerId with no extra settings.
     */
    private void setupWhenHandler(String handlerId) {
        Map<String, String> values = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(AGENT.getUsername());

        getTestHelper().setupWhenTest(String.format("Status changed"), projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-status-transitioned-automation-rule-when-handler",
                values,
                handlerId);
    }

    /**
     * Scans the snapshot's transitions in order and returns the name of the first target status
     * whose ID matches, ignoring case. Only statuses reachable in one step from the snapshot's
     * status can be named; any other ID throws.
     */
    private String getStatusNameWithId(Issue issue, String statusId) {
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (statusId.equalsIgnoreCase(transition.to.id())) {
                return transition.to.name();
            }
        }
        throw new NoSuchElementException(String.format("Status with ID %s was not found", statusId));
    }

    /**
     * Logs in as the agent on every call and expands transitions, so getStatusNameWithId and
     * transitionStatusForIssueWithKey have them to work with.
     */
    private Issue getIssueWithKey(String issueKey) {
        issueClient.loginAs(AGENT.getUsername(), AGENT.getPassword());
        return issueClient.get(issueKey, Issue.Expand.transitions);
    }

    /**
     * Takes an issue snapshot rather than a key; callers fetch it with getIssueWithKey so its
     * transitions are expanded.
     */
    private void transitionStatusForIssueWithKey(Issue issue, final String statusName) {
        getTestHelper().transitionIssueToStatus(issue, statusName, AGENT.getUsername());
    }
}
