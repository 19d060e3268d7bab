/*
 * Tests whether the customer-visible status change IF condition fires when an issue is
 * transitioned, depending on the name a customer sees before and after. Each test runs the same
 * steps. The agent raises a "Get IT help" request, and the admin posts customer-visible names for
 * workflow statuses. A rule is then registered that pairs the issue-status-transitioned WHEN
 * handler with the IF condition. Finally the agent transitions the issue and the test polls for
 * results on the IF action id. The rule only sees transitions made after `setupIfRule`, so any
 * earlier transition only sets up the starting state.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.hamcrest.EitherMatchers;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestStatusMapping;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowRequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowStatusesResponse;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

/**
 * Tests in this class change server-side state, such as projects and status name mappings.
 */
@Category(CanAffectOtherTests.class)
public class CustomerVisibleStatusChangeIfConditionTest extends AutomationRestTest {
    /**
     * Added to every test project; drives automation, backdoor and status-name configuration.
     */
    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    /**
     * Added to every test project; creates, fetches and transitions the requests and authenticates
     * the group client.
     */
    private static final UserWithRoles AGENT = UserWithRoles.agentUser();
    /**
     * Assigned by `setupIfRule` and read by the polls, so polling before the rule is set up reads
     * a stale or null id.
     */
    private String ifActionId;
    private ProjectResponse projectResponse;
    /**
     * Built once per test instance and logged in as the agent again on each fetch.
     */
    private IssueClient issueClient = new IssueClient(environmentData());
    private GroupClient groupClient;
    /**
     * Grows within one test: each custom name is appended and the whole list is posted again, so
     * earlier mappings for other statuses stay in place.
     */
    private List<RequestStatusMapping> activeMappings;

    /**
     * Restores the empty data set once before the class runs; `setUp` then builds the project each
     * test needs.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() throws Exception {
        // A random 10-character key gives each test its own project, so mappings from one test do
        // not carry into the next.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> projectUsers = Arrays.asList(ADMIN, AGENT);
        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectUsers);
        // Creates the project with both users in one backdoor call; the project is then looked up
        // by the same key.
        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        projectResponse = setupResponse.project(projectKey);

        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));

        String baseUrl = environmentData().getBaseUrl().toExternalForm();
        groupClient = new GroupClient(baseUrl);
        // The group client acts as the agent when listing request type groups for
        // `getFirstRequestTypeId`.
        groupClient.as(AGENT.getUsername(), Option.some(AGENT.getPassword()));
        // Cleared for every test so that mappings from the previous test are not posted again.
        activeMappings = new ArrayList<>();
    }

    @Test
    public void customerVisibleMatches__matches_when_transitioning_to_custom_name_different_to_current_status_name() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        // "Waiting for support" is shown to customers as "In Progress", which differs from what
        // they see now, so the transition is a visible change.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");

        setupIfRule();
        // Transition the issue metadata status name to the new customer visible status "In Progress"
        transitionStatusForIssue(issue, "Waiting for support");

        // Waits up to the default timeout for exactly one result on the IF action.
        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__does_not_match_when_transitioning_to_custom_name_same_as_current_status_name() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        // The custom name equals the name the customer already sees for the current status, so the
        // visible name stays the same across the transition.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "Waiting for Triage");
        setupIfRule();
        // Transition the issue metadata status name to the new customer visible status "Waiting for Triage"
        transitionStatusForIssue(issue, "Waiting for support");

        // No result is expected, so a timed-out poll counts as zero results.
        int results;
        try {
            results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        } catch (RuntimeException e) {
            // throws exception if nothing is polled
            results = 0;
        }
        Assert.assertThat("Should not match the IF", results, Is.is(0));
    }

    @Test
    public void customerVisibleMatches__matches_as_name_is_case_sensitive() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        // Differs from the current name only in letter case; a match is expected, so the condition
        // compares names case-sensitively.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "WAITING FOR TRIAGE");
        setupIfRule();
        // Transition the issue metadata status name to the new customer visible status "WAITING FOR TRIAGE"
        transitionStatusForIssue(issue, "Waiting for support");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__matches_when_transitioning_to_custom_name_different_to_current_custom_name() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");
        // Happens before the rule exists, so it only moves the issue into "Waiting for support",
        // shown as "In Progress", and produces no result.
        transitionStatusForIssue(issue, "Waiting for support");
        // "In Progress" -> "Waiting on You"
        issue = setCustomStatusNameForTransition(issueKey, "Waiting for customer", "Waiting on You");

        setupIfRule();
        //Transition the issue metadata status name to Waiting For Customer
        transitionStatusForIssue(issue, "Waiting for customer");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__matches_when_transitioning_and_no_custom_names_defined() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // Runs before the request is created and replaces the mappings for the named request type,
        // without using `activeMappings`.
        resetCustomStatusNames("Get IT help");
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        // No mapping step fetches the issue here, so it is fetched directly to get its
        // transitions.
        Issue issue = getIssueWithKey(issueKey);
        setupIfRule();
        //Transition the issue metadata status name to Waiting For Support
        transitionStatusForIssue(issue, "Waiting for support");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__does_not_match_when_transitioning_to_custom_name_same_as_current_custom_name() {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(AGENT, customerRequestClient, projectResponse,
                "Get IT help", "My Issue", "My Issue Description");
        String issueKey = issueData.getIssueKey();

        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");
        transitionStatusForIssue(issue, "Waiting for support");

        // "In Progress" -> "Waiting for customer" = "In Progress"
        issue = setCustomStatusNameForTransition(issueKey, "Waiting for customer", "In Progress");

        setupIfRule();
        //Transition the issue metadata status name to Waiting For Customer
        transitionStatusForIssue(issue, "Waiting for customer");

        int results;
        try {
            results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(ifActionId, 1).size();
        } catch (RuntimeException e) {
            // throws exception if nothing is polled
            results = 0;
        }
        Assert.assertThat("Should match the IF", results, Is.is(0));
    }

    /**
     * Creates a fresh IF action id from the project id and registers the rule in the test project.
     * The rule runs as "admin", has an empty WHEN configuration and empty IF data. The returned
     * rule set is not used by any caller.
     */
    private RuleSetResponse setupIfRule() {
        Map<String, String> ifData = new HashMap<>();
        ifActionId = getUniqueIfActionId(projectResponse.getProjectId().toString());

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectResponse.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        return getTestHelper().setupIfTestWithSpecificWhenHandler("Customer visible status change if condition",
                projectContext, userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-status-transitioned-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:customer-visible-status-change-if-condition",
                Collections.emptyMap(), ifData,
                ifActionId);
    }

    /**
     * Authenticates the workflow client as admin on every call, then posts the full mapping list
     * for one request type. Each caller asserts that the result is Right.
     */
    private Either<ClientResponse, WorkflowStatusesResponse> setNameForStatus(String portalKey, long requestTypeId,
                                                                              List<RequestStatusMapping> requestStatusMapping) {
        WorkflowRequestTypeClient workflowRequestTypeClient = backdoor.workflowRequestTypeClient();
        workflowRequestTypeClient.as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));

        return workflowRequestTypeClient.postWorkflowStatuses(portalKey, requestTypeId, requestStatusMapping);
    }

    /**
     * Expands transitions because both `getTransitionWithStatusName` and `transitionIssueToStatus`
     * read them from the returned issue.
     */
    private Issue getIssueWithKey(String issueKey) {
        issueClient.loginAs(AGENT.getUsername(), AGENT.getPassword());
        return issueClient.get(issueKey, Issue.Expand.transitions);
    }

    private void transitionStatusForIssue(Issue issue, String statusName) {
        getTestHelper().transitionIssueToStatus(issue, statusName, AGENT.getUsername());
    }

    /**
     * Looks up the status reached by the named transition to get its id, then records the custom
     * name for it. The issue it returns was fetched before the names changed, and callers pass it
     * straight to the next transition.
     */
    private Issue setCustomStatusNameForTransition(String issueKey, String statusName, String customName) {
        Issue issue = getIssueWithKey(issueKey);

        Status status = getTestHelper().getTransitionWithStatusName(issue, statusName);
        // Takes the first request type of the portal's first group rather than looking one up by
        // name.
        int requestTypeId = getFirstRequestTypeId(projectResponse);

        RequestStatusMapping mapping = new RequestStatusMapping(status.id(), statusName, customName);
        activeMappings.add(mapping);

        Either<ClientResponse, WorkflowStatusesResponse> setNameResponse = setNameForStatus(projectResponse.getPortalKey(),
                requestTypeId, activeMappings);
        // A Left response fails the test at this point, before any rule is set up.
        Assert.assertThat(setNameResponse, EitherMatchers.isRight(CoreMatchers.any(WorkflowStatusesResponse.class)));

        return issue;
    }

    /**
     * Finds the request type by name, replaces its mapping list with a single entry whose three
     * fields are empty strings, and asserts that the post succeeded.
     */
    private void resetCustomStatusNames(String requestTypeName) {
        long requestTypeId = getCustomerRequestTestHelper().getRequestTypeByName(projectResponse, requestTypeName).getId();
        List<RequestStatusMapping> mappings = Collections.singletonList(new RequestStatusMapping("", "", ""));

        Either<ClientResponse, WorkflowStatusesResponse> setNameResponse = setNameForStatus(projectResponse.getPortalKey(),
                requestTypeId, mappings);
        Assert.assertThat(setNameResponse, EitherMatchers.isRight(CoreMatchers.any(WorkflowStatusesResponse.class)));
    }

    /**
     * Returns the id of the first request type in the first group. `right().get()` throws if the
     * group client returns Left, and `get(0)` throws if a list is empty.
     */
    private int getFirstRequestTypeId(ProjectResponse project) {
        Either<ClientResponse, List<GroupResponse>> groupResponses = groupClient.getAllRequestTypeGroups(project.getPortalKey());
        int groupId = groupResponses.right().get().get(0).getId();

        groupClient.getRequestTypesForGroup(project.getProjectId(), groupId);
        Either<ClientResponse, List<RequestTypeResponse>> requestTypeResponse = groupClient.getRequestTypesForGroup(
                project.getProjectId(), groupId);
        return requestTypeResponse.right().get().get(0).getId();
    }
}
