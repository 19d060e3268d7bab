/*
 * Integration tests for an automation if condition that reacts when an issue's resolution changes.
 * Each test creates a customer request in a fixture service desk and installs a rule set. The
 * rule's when handler fires on resolution changes, and its if condition is configured with SET or
 * CLEAR. The test then changes the resolution as the project admin, asks the automation backdoor
 * whether the rule's action ran, and deletes the rule set. setUp logs the automation and backdoor
 * clients in as the project admin, while the issue helpers log in their own clients each time they
 * are called.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class IssueResolutionChangedIfConditionTest extends AutomationRestTest {
    /**
     * Resolution ids passed to ResourceRef.withId when the field is set directly; two different
     * ids let a test move a resolution from one value to another.
     */
    private static final String RESOLUTION_FIXED = "1";
    private static final String RESOLUTION_WONT_FIX = "2";
    /**
     * Status names handed to the transition helper: RESOLVED resolves the request and
     * WAITING_FOR_TRIAGE moves it back, which testResolutionClearMatches relies on to clear the
     * resolution.
     */
    private static final String WAITING_FOR_TRIAGE = "Waiting for triage";
    private static final String RESOLVED = "Resolved";

    private IssueClient issueClient = new IssueClient(environmentData());

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    /**
     * The admin is both admin and agent and the customer holds the customer role, so the customer
     * can raise requests and the admin can edit and transition them.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    @Before
    public void setUp() throws Exception
    {
        // Rule setup, rule deletion and trigger checks go through these two clients, so both act
        // as the project admin for every test.
        getAutomationClient().as(((UserResponse) projectAdmin.get()).getUsername(), Option.some(((UserResponse) projectAdmin.get()).getPassword()));
        getBackdoorClient().as(((UserResponse) projectAdmin.get()).getUsername(), Option.some(((UserResponse) projectAdmin.get()).getPassword()));
    }

    @Test
    public void testResolutionSetMatches() throws Exception
    {
        String issueKey = createTestIssueAsCustomer("issue to resolve").getIssueKey();
        String ifActionId = getUniqueIfActionId(((ProjectResponse) testProject.get()).getProjectId().toString());
        // A SET rule should fire when the new request's empty resolution is given a value by
        // resolveIssue below.
        RuleSetResponse ruleSetResponse = setupIfRule(ResolutionFieldChangeType.SET, ifActionId);

        resolveIssue(issueKey, RESOLUTION_FIXED);

        Assert.assertTrue(getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));

        // Removes the rule set so it does not stay active after the test.
        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    @Test
    public void testResolutionClearMatches() throws Exception
    {
        String issueKey = createTestIssueAsCustomer("issue to clear resolution").getIssueKey();
        String ifActionId = getUniqueIfActionId(((ProjectResponse) testProject.get()).getProjectId().toString());
        RuleSetResponse ruleSetResponse = setupIfRule(ResolutionFieldChangeType.CLEAR, ifActionId);

        // The Resolved transition gives the issue a resolution; the move back to Waiting for
        // triage is the change the CLEAR rule is expected to see.
        Issue issue = resolveIssueViaTransition(issueKey);

        transitionStatusForIssue(issue, WAITING_FOR_TRIAGE);

        Assert.assertTrue(getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));

        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    @Test
    public void testResolutionUpdateDoesNotTriggerIf() throws Exception
    {
        String issueKey = createTestIssueAsCustomer("issue to clear resolution").getIssueKey();
        String ifActionId = getUniqueIfActionId(((ProjectResponse) testProject.get()).getProjectId().toString());
        // A CLEAR rule, while the steps below only set a resolution and then swap one value for
        // another, so the action is expected not to run.
        RuleSetResponse ruleSetResponse = setupIfRule(ResolutionFieldChangeType.CLEAR, ifActionId);

        resolveIssue(issueKey, RESOLUTION_FIXED);
        resolveIssue(issueKey, RESOLUTION_WONT_FIX);

        // The fixed pause gives any rule execution time to happen before the negative check below.
        Thread.sleep(1000L);

        Assert.assertFalse(getAutomationBackdoorClient().actionWasTriggered(ifActionId));

        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    private RuleSetResponse setupIfRule(ResolutionFieldChangeType fieldChangeType, String ifActionId)
    {
        Map<String, String> ifData = new HashMap<>();
        // The condition receives the enum constant's name, "SET" or "CLEAR", as its
        // fieldChangeType setting.
        ifData.put("fieldChangeType", fieldChangeType.name());

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(((ProjectResponse) testProject.get()).getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(((UserResponse) projectAdmin.get()).getUsername());

        // The when handler gets an empty config and only the if condition is configured;
        // ifActionId identifies the action whose triggering the tests check.
        return getTestHelper().setupIfTestWithSpecificWhenHandler(
                "Issue resolution changed if condition test succeeds",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-if-condition",
                Collections.emptyMap(),
                ifData,
                ifActionId
        );
    }

    private enum ResolutionFieldChangeType
    {
        SET, CLEAR;
    }

    private CustomerRequestDTO createTestIssueAsCustomer(String summary)
    {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        // The request is created with the customer as the logged-in user rather than the admin.
        customerRequestClient.loginAs(((UserResponse) customer.get()).getUsername(), ((UserResponse) customer.get()).getPassword());

        // Uses the "Get IT help" request type with a fixed description and no extra field values.
        return customerRequestClient.createRequest(
                ((ProjectResponse) testProject.get()).getServiceDeskId(),
                getRequestTypeByName((ProjectResponse) testProject.get(), "Get IT help").getId(),
                summary,
                Option.some("Testing purposes"),
                Maps.newHashMap()
        );
    }

    private RequestTypeResponse getRequestTypeByName(ProjectResponse projectResponse, String name)
    {
        // Exact, case-sensitive name match; the first match wins, and a RuntimeException naming
        // the type is thrown when none exists.
        return (RequestTypeResponse) projectResponse
                .getRequestTypeResponses()
                .stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    private void resolveIssue(String issueKey, String resolutionId)
    {
        // Runs before every edit, so the Resolution field is on the project's service desk screen
        // when the field update is sent.
        addResolutionFieldToScreen();

        IssueFields issueFields = new IssueFields();
        issueFields.resolution(ResourceRef.withId(resolutionId));

        // Sets only the resolution field, as the project admin, without going through a workflow
        // transition.
        backdoor.issues()
                .loginAs(((UserResponse) projectAdmin.get()).getUsername(), ((UserResponse) projectAdmin.get()).getPassword())
                .setIssueFields(issueKey, issueFields);
    }

    private void addResolutionFieldToScreen()
    {
        String screenName = ((ProjectResponse) testProject.get()).getProjectKey() + ": JIRA Service Desk Screen";
        backdoor.screens().addFieldToScreen(screenName, "Resolution");
    }

    private void transitionStatusForIssue(Issue issue, String statusName)
    {
        getTestHelper().transitionIssueToStatus(issue, statusName, ((UserResponse) projectAdmin.get()).getUsername());
    }

    private Issue getIssueWithKey(String issueKey)
    {
        issueClient.loginAs(((UserResponse) projectAdmin.get()).getUsername(), ((UserResponse) projectAdmin.get()).getPassword());
        // Transitions are expanded on the fetched issue, and this Issue is what
        // transitionStatusForIssue receives.
        return issueClient.get(issueKey, Issue.Expand.transitions);
    }

    private Issue resolveIssueViaTransition(String issueKey)
    {
        Issue issue = getIssueWithKey(issueKey);
        transitionStatusForIssue(issue, RESOLVED);
        // Fetches again after the transition so the caller gets the issue in its new status, with
        // the transitions available from there, before moving it on.
        return getIssueWithKey(issueKey);
    }

}
