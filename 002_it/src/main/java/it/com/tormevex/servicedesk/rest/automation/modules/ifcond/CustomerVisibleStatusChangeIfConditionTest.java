/*
 * Integration tests for the customer-visible status change if condition, fired by the
 * issue-status-transitioned when handler. Each test creates a request as the agent and may give
 * workflow statuses custom customer-facing names for the project's first request type. It then
 * sets up the rule, transitions the issue, and polls for results of the rule's test action. One
 * result means the condition matched. Zero, or a RuntimeException from the poll, means it did not.
 * A class rule restores an empty data set once, and setUp creates a fresh random project and
 * clears the mapping list before each test.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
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

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class CustomerVisibleStatusChangeIfConditionTest extends AutomationRestTest
{
    /**
     * The admin drives the automation, backdoor and workflow clients. The agent creates requests,
     * reads and transitions issues, and queries request type groups.
     */
    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    private static final UserWithRoles AGENT = UserWithRoles.agentUser();

    /**
     * This is set only by setupIfRule and is null until then; each poll reads the id of the rule
     * set up most recently.
     */
    private String ifActionId;

    private ProjectResponse projectResponse;

    private IssueClient issueClient = new IssueClient(getEnvironmentData());
    private GroupClient groupClient;
    /**
     * Each custom-name call appends to this list and posts all of it, so earlier mappings are sent
     * again and kept.
     */
    private List<RequestStatusMapping> activeMappings;

    /**
     * This restore runs once for the whole class, before the first setUp.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() throws Exception
    {

        // A random ten-character key gives each test its own project, so tests do not share issues
        // or mappings.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        final List<UserWithRoles> users = Arrays.asList(ADMIN, AGENT);
        final TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users);

        // create project and data and assume it's indexed before the test start
        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        projectResponse = setupResponse.project(projectKey);

        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));

        String baseUrl = environmentData().getBaseUrl().toExternalForm();

        groupClient = new GroupClient(baseUrl);
        groupClient.as(AGENT.getUsername(), Option.some(AGENT.getPassword()));

        // Clearing the list here stops mappings from one test leaking into the next test's posts.
        activeMappings = new ArrayList<>();
    }

    @Test
    public void customerVisibleMatches__matches_when_transitioning_to_custom_name_different_to_current_status_name()
    {

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        // In this test, the status "Waiting for support" is shown to customers as "In Progress".
        // That name differs from the current status name, so the transition should match.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for support");

        // The poll waits for one result of this rule's action; the size is then compared to 1.
        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();

        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__does_not_match_when_transitioning_to_custom_name_same_as_current_status_name()
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        // The custom name equals the request's current status name, so customers see no change and
        // no result is expected.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "Waiting for Triage");

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for support");

        int results;
        // Any RuntimeException from the poll is counted as zero results, which this test expects.
        try
        {
            results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();
        }
        catch (RuntimeException e)
        {
            results = 0;
        }
        Assert.assertThat("Should not match the IF", results, Is.is(0));
    }

    @Test
    public void customerVisibleMatches__matches_as_name_is_case_sensitive()
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        // This name differs from the current one only in case, and the test expects a match, so
        // names are compared case-sensitively.
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "WAITING FOR TRIAGE");

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for support");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();

        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__matches_when_transitioning_to_custom_name_different_to_current_custom_name()
    {

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");
        // This transition happens before setupIfRule, so the rule does not exist yet and cannot
        // record it. After it, customers see "In Progress".
        transitionStatusForIssue(issue, "Waiting for support");

        // A second mapping is added, so the list now holds both. The issue is fetched again so its
        // transitions match the new status.
        issue = setCustomStatusNameForTransition(issueKey, "Waiting for customer", "Waiting on You");

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for customer");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();

        Assert.assertThat("Should match the IF", results, Is.is(1));
    }


    @Test
    public void customerVisibleMatches__matches_when_transitioning_and_no_custom_names_defined()
    {

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        // No mappings are posted, so activeMappings stays empty and the workflow's own status
        // names apply.
        Issue issue = getIssueWithKey(issueKey);

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for support");

        int results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();

        Assert.assertThat("Should match the IF", results, Is.is(1));
    }

    @Test
    public void customerVisibleMatches__does_not_match_when_transitioning_to_custom_name_same_as_current_custom_name()
    {

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(AGENT,
                customerRequestClient,
                projectResponse,
                "Get IT help",
                "My Issue",
                "My Issue Description");

        final String issueKey = (String) issueData.get("issueKey");
        Issue issue = setCustomStatusNameForTransition(issueKey, "Waiting for support", "In Progress");
        transitionStatusForIssue(issue, "Waiting for support");

        // "Waiting for customer" is given the same custom name that customers already see, so the
        // next transition shows no visible change.
        issue = setCustomStatusNameForTransition(issueKey, "Waiting for customer", "In Progress");

        setupIfRule();

        transitionStatusForIssue(issue, "Waiting for customer");

        int results = 0;
        try
        {
            results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(this.ifActionId, 1).size();
        }
        catch (RuntimeException e)
        {
            results = 0;
        }

        Assert.assertThat("Should match the IF", results, Is.is(0));
    }

    private RuleSetResponse setupIfRule()
    {
        // The condition gets an empty config map; the when config passed below is empty too.
        Map<String, String> ifData = new HashMap<>();
        // Each setup makes a fresh action id from the project id, so polling only counts results
        // from this rule.
        this.ifActionId = getUniqueIfActionId(projectResponse.getProjectId().toString());
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectResponse.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        RuleSetResponse ruleSetResponse = getTestHelper().setupIfTestWithSpecificWhenHandler("Customer visible status change if condition",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-status-transitioned-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:customer-visible-status-change-if-condition",
                Collections.emptyMap(),
                ifData,
                ifActionId);

        return ruleSetResponse;
    }

    /**
     * The workflow client is logged in as the admin on every call, before the mapping list is
     * posted.
     */
    private Either<ClientResponse, WorkflowStatusesResponse> setNameForStatus(String portalKey, int
            requestTypeId, List<RequestStatusMapping> requestStatusMapping)
    {
        WorkflowRequestTypeClient workflowRequestTypeClient = backdoor.workflowRequestTypeClient();
        workflowRequestTypeClient.as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        return workflowRequestTypeClient.postWorkflowStatuses(portalKey, requestTypeId, requestStatusMapping);
    }

    private Issue getIssueWithKey(String issueKey)
    {
        this.issueClient.loginAs(AGENT.getUsername(), AGENT.getPassword());
        // Transitions are expanded so that getTransitionWithStatusName can find a transition by
        // its target status name.
        Issue issue = this.issueClient.get(issueKey, Issue.Expand.transitions);
        return issue;
    }

    private void transitionStatusForIssue(Issue issue, String statusName)
    {
        getTestHelper().transitionIssueToStatus(issue, statusName, AGENT.getUsername());
    }

    private Issue setCustomStatusNameForTransition(String issueKey, String statusName, String customName)
    {
        Issue issue = getIssueWithKey(issueKey);
        Status status = getTestHelper().getTransitionWithStatusName(issue, statusName);
        int requestTypeId = getFirstRequestTypeId(projectResponse);

        // Each mapping holds the target status's id, its workflow name and the name customers
        // should see instead.
        RequestStatusMapping mapping = new RequestStatusMapping(status.id(), statusName, customName);
        this.activeMappings.add(mapping);

        Either<ClientResponse, WorkflowStatusesResponse> setNameResponse = setNameForStatus(
                projectResponse.getPortalKey(),
                requestTypeId,
                this.activeMappings);

        // This uses the assert keyword, so it only runs when the JVM has assertions enabled.
        assert setNameResponse.isRight();
        // The returned issue was fetched before the mapping was posted; its transitions are what
        // the later transition step uses.
        return issue;
    }

    private int getFirstRequestTypeId(ProjectResponse project)
    {
        // The first group and then its first request type are used. An error response or an empty
        // list makes right().get() or get(0) throw.
        Either<ClientResponse, List<GroupResponse>> groupResponses = groupClient.getAllRequestTypeGroups(project.getPortalKey());

        int groupId = groupResponses.right().get().get(0).getId();

        groupClient.getRequestTypesForGroup(project.getProjectId(), groupId);

        Either<ClientResponse, List<RequestTypeResponse>> requestTypeResponse = groupClient.getRequestTypesForGroup
                (project.getProjectId(), groupId);

        return requestTypeResponse.right().get().get(0).getId();
    }

}
