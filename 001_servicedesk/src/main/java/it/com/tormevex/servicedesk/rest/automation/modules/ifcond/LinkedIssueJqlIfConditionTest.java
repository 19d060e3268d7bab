/*
 * Tests the linked-issue JQL if condition of Service Desk automation against a live instance. Each
 * test creates a problem issue and an incident issue, links them, moves the problem issue to
 * Resolved, then calls processRule to build and fire a rule. The rule passes the problem issue's
 * key as the linked issue, and the JQL is checked against that issue. The test then looks for the
 * action id to see whether the condition let the rule through. All clients act as the fixture
 * admin, so each test can create, link and transition issues in the fixture project.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class LinkedIssueJqlIfConditionTest extends AutomationRestTest {

    private static final String RESOLVED_STATUS = "Resolved";

    /**
     * Both REST clients start without a user and only get one in setUp, so they must not be used
     * before it runs.
     */
    private IssueClient issueClient = new IssueClient(environmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(environmentData());

    @Fixture private UserFixture admin = UserFixture.createUser().build();
    @Fixture private UserFixture customer = UserFixture.createUser().build();
    @Fixture private SDProjectFixture testProject = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * Runs before each test and points every client at the fixture admin, who is both project
     * admin and agent.
     */
    @Before
    public void setUp() {
        getAutomationClient().as(admin.get().getUsername(), Option.none());
        getBackdoorClient().as(admin.get().getUsername(), Option.none());

        backdoor.issueClient().loginAs(admin.get().getUsername());
        issueClient.loginAs(admin.get().getUsername());
        linkIssueClient.loginAs(admin.get().getUsername());
    }

    @Test
    public void if_succeeds_jql_matches() {
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        linkProblemIncident(problemIssue, incidentIssue);
        // The transition must finish before processRule fires the rule, because the JQL is checked
        // against the problem issue's current status.
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, admin.get().getUsername());

        // The same id is given to the rule as its action and then used to ask whether that action
        // ran, tying the check to this test's rule.
        String ifActionId = getUniqueIfActionId(testProject.get().getProjectId().toString());
        // The JQL built here is status = 'Resolved', which matches the issue just moved to that
        // status.
        processRule(problemIssue, "status = '" + RESOLVED_STATUS + "'", ifActionId);

        //assert
        Assert.assertTrue("The problem issue's status matches the condition 'status = Resolved'", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    @Test
    public void if_fails_linkedissue_status_not_matched() throws InterruptedException {
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        linkProblemIncident(problemIssue, incidentIssue);
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, admin.get().getUsername());

        String ifActionId = getUniqueIfActionId(testProject.get().getProjectId().toString());
        // 'In Progress' is not the problem issue's status after the transition, so the condition
        // should stop the rule.
        processRule(problemIssue, "status = 'In Progress'", ifActionId);
        // There is no event to wait for when the action must not run, so the test waits a fixed
        // second and then checks once.
        Thread.sleep(1000L);

        Assert.assertFalse("The problem issue's status doesn't match the condition 'status = In Progress'", getAutomationBackdoorClient().actionWasTriggered(ifActionId));
    }

    @Test
    public void if_succeeds_blank_jql() {
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();

        linkProblemIncident(problemIssue, incidentIssue);
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, admin.get().getUsername());

        String ifActionId = getUniqueIfActionId(testProject.get().getProjectId().toString());
        // An empty JQL string is expected to let any linked issue through.
        processRule(problemIssue, "", ifActionId);

        Assert.assertTrue("Blank jql accepts everything", getAutomationBackdoorClient().pollForActionWasTriggered(ifActionId));
    }

    // Links the problem issue to the incident issue with a "Blocks" link
    private void linkProblemIncident(Issue problemIssue, Issue incidentIssue) {
        // The link type is looked up by name and both issues by id; the problem issue goes in the
        // first issue slot and the incident issue in the second, with null for the last argument.
        LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id),
                ResourceRef.withId(incidentIssue.id), null);
        linkIssueClient.linkIssues(linkRequest);
    }

    private Issue createIncidentIssue() {
        IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(testProject.get().getProjectKey(), "IncidentIssue");
        // The issue is read back through the REST client with its transitions expanded, so the
        // test has an Issue object with id and key rather than the bare create response.
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue() {
        IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue(testProject.get().getProjectKey(), "ProblemIssue");
        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    private void processRule(Issue problemIssue, String jql, String ifActionId) {
        //create rule
        Map<String, String> ifData = Maps.newHashMap();
        ifData.put("jql", jql);
        // This module key picks the if condition under test in the rule that setupIfTest builds.
        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-jql-if-condition";
        // The when-handler id must match the id passed to triggerWhenHandler below, or firing it
        // would not reach this rule.
        String whenId = "ifSucceedsWhen" + testProject.get().getProjectId();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(testProject.get().getProjectId());
        // The run-as context names the user by the literal string "admin", not by the fixture
        // admin's username.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        // The rule set links the manual when handler, the if condition with its jql data, and the
        // action; its id is kept so the run can be polled.
        long ruleSetId = getTestHelper().setupIfTest("Linked issue JQL if condition test succeeds", projectContext,
                userContext, ifModuleKey, ifData, whenId, ifActionId).getId();

        //trigger rule
        Map<String, String> data = new HashMap<>();
        // The problem issue's key goes in as the linked issue, so the if condition reads that
        // issue's status.
        data.put("com.automation.linked.issueKey", problemIssue.key);
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);
        // Waits until the rule set has run, so the caller's assertion sees the final outcome.
        getTestHelper().pollRuleExecution(ruleSetId);
    }
}
