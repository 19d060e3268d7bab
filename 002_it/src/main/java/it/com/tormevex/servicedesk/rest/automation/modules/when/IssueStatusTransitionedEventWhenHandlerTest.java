/*
 * Checks that the issue-status-transitioned automation when-handler sends one rule message when a
 * request moves between statuses, and that the message carries the IDs of the old and new status.
 * Before each test a fresh project with admin, agent and customer users is built through the
 * backdoor, and the automation and backdoor clients are logged in as admin. The test moves a new
 * request to "Waiting for support" before the rule exists. It then registers the rule, moves the
 * request to "Waiting for customer" and polls for the message. The status IDs in the message are
 * turned into names using issue snapshots fetched with their transitions expanded.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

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
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class IssueStatusTransitionedEventWhenHandlerTest extends AutomationRestTest {
    /**
     * Status names used both as transition targets and as the expected names of the reported
     * from/to statuses.
     */
    public final static String SUPPORT_STATUS = "Waiting for support";
    public final static String CUSTOMER_STATUS = "Waiting for customer";

    /**
     * Keys in the rule message data whose values are status IDs, not names, so they are resolved
     * through getStatusNameWithId.
     */
    private static final String STATUS_TRANSITION_FROM_KEY = "statustransitioned-from";
    private static final String STATUS_TRANSITION_TO_KEY = "statustransitioned-to";

    private final static UserWithRoles ADMIN = UserWithRoles.adminUser();
    private final static UserWithRoles AGENT = UserWithRoles.agentUser();
    private final static UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private ProjectResponse project;
    /**
     * Enabled for the whole class by the feature flag rule in classRule.
     */
    private static final String AUTOMATION_ISSUE_LINKED_FEATURE_FLAG = "sd.automation.issue.status.transitioned";

    /**
     * A single client per test instance; getIssueWithKey logs it in as the agent before every
     * fetch.
     */
    private IssueClient issueClient = new IssueClient(getEnvironmentData());

    /**
     * The outer rule restores the empty data set first, then the inner rule turns on the feature
     * flag, so the flag is set on the restored instance.
     */
    @ClassRule
    public static TestRule classRule  = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(AUTOMATION_ISSUE_LINKED_FEATURE_FLAG)));

    @Before
    public void setUp() {

        // Ten random characters used as the project key; the same string is used to pick this
        // project out of the setup response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, Arrays.asList(ADMIN, AGENT, CUSTOMER_USER));

        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        this.project = setupResponse.project(projectKey);

        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));

        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));

    }

    @Test
    public void IssueStatusTransition__test_standard_issue_transition() throws JSONException, InterruptedException, MessagingException {
        // Derived from the project ID; the same ID is given to the rule and used to poll for its
        // messages.
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper()
                .createRequest(CUSTOMER_USER, customerRequestClient, project, "Get IT help", "My Fixed Issue", "My Issue Description");

        String issueKey = (String) issueData.get("issueKey");
        Issue initialIssueState = getIssueWithKey(issueKey);
        // This transition runs before the rule is registered, so only the later move to
        // CUSTOMER_STATUS is expected to produce the single polled message.
        transitionStatusForIssueWithKey(initialIssueState, SUPPORT_STATUS);
        Issue supportIssueState = getIssueWithKey(issueKey);
        setupWhenHandler(whenActionId);

        // Transition the issue
        transitionStatusForIssueWithKey(supportIssueState, CUSTOMER_STATUS);

        // Retrieve the response from the when handler where the issue should have been put
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        // The poll asks for one result within the default timeout; the assertion then requires
        // exactly one.
        MatcherAssert.assertThat("There must be a rule message response", results.size(), Is.is(1));

        Map<String, Object> responseData = results.get(0).getData();

        // The stored issueId is compared with the string form of the message value.
        MatcherAssert.assertThat("Response must contain the issueId", responseData.get("issueId").toString(), Is.is(issueData.get("issueId")));
        // The from-status ID is looked up in the initial snapshot, whose transitions include the
        // one into "Waiting for support", so the name resolves to SUPPORT_STATUS.
        assertEqualStatus(initialIssueState, responseData.get(STATUS_TRANSITION_FROM_KEY).toString(), Is.is(SUPPORT_STATUS));
        assertEqualStatus(supportIssueState, responseData.get(STATUS_TRANSITION_TO_KEY).toString(), Is.is(CUSTOMER_STATUS));
    }

    /**
     * Resolves the ID to a status name through the given snapshot and matches it; an ID not
     * reachable from that snapshot throws instead of failing the matcher.
     */
    private void assertEqualStatus(Issue issueState, String statusId, Matcher expected) {
        String initialStatusName = getStatusNameWithId(issueState, statusId);
        MatcherAssert.assertThat(initialStatusName, expected);
    }

    /**
     * Registers a rule scoped to the project, run as the agent, with empty when data and the
     * status-transitioned handler's module key.
     */
    private void setupWhenHandler(String whenActionId) {
        //Create rule
        Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(AGENT.getUsername());
        getTestHelper().setupWhenTest(
                String.format("Status changed"),
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:" + "issue-status-transitioned-automation-rule-when-handler",
                whenData,
                whenActionId);
    }

    /**
     * Matches the ID case-insensitively against the target of each available transition, so only
     * statuses reachable from the snapshot's current status can be named.
     */
    private String getStatusNameWithId(Issue issue, String statusId) {
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (statusId.equalsIgnoreCase(transition.to.id())) {
                return transition.to.name();
            }
        }
        throw new NoSuchElementException(String.format("Status with ID %s was not found", statusId));
    }

    private Issue getIssueWithKey(String issueKey) {
        // Fetches as the agent and expands transitions, which both getStatusNameWithId and
        // transitionIssueToStatus read.
        issueClient.loginAs(AGENT.getUsername(), AGENT.getPassword());
        return issueClient.get(issueKey, Issue.Expand.transitions);
    }

    private void transitionStatusForIssueWithKey(Issue issue, String statusName) {
        // The transition is made as the agent.
        getTestHelper().transitionIssueToStatus(issue, statusName, AGENT.getUsername());
    }
}
