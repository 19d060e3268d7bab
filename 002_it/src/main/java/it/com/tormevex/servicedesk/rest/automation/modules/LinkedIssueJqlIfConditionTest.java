/*
 * Integration tests for the linked issue JQL if-condition. In each test an incident issue is
 * created in the first project and a problem issue in the second, the two are linked with Blocks,
 * and the problem issue is moved to Resolved. processRule then saves a rule on the incident
 * project with the given JQL and fires a manual when trigger naming the problem issue as the
 * linked issue. The tests expect the action to run when the JQL matches the problem issue's status
 * or is blank, and not to run when the JQL names another status.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class LinkedIssueJqlIfConditionTest extends AutomationRestTest {

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Status name used both to transition the problem issue and to build the matching JQL.
     */
    public static final String RESOLVED_STATUS = "Resolved";

    private TestDataContext testDataContext;

    private ProjectResponse incidentProject;

    private Long incidentProjectId;

    private ProjectResponse problemProject;

    private IssueClient issueClient = new IssueClient(getEnvironmentData());

    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        testDataContext.createUser("ronald").password("ronald").fullName("ronald").email("ronald@example.com");
        // Index 0 of the setup result is the incident project, which holds the rule and supplies
        // the action id. Index 1 is the problem project.
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        incidentProject = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        incidentProjectId = incidentProject.getProjectId();
        problemProject = integrationTestSetupResponse.getProjectSetupResponses().get(1);
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }

    @Test
    public void if_succeeds_jql_matches() {
        //given
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();
        //when
        linkProblemIncident(problemIssue, incidentIssue);
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS);
        // The JQL becomes status = 'Resolved', which matches the state the problem issue was just
        // moved to.
        processRule(problemIssue, "status = \'" + RESOLVED_STATUS + "\'");
        //then
        Assert.assertTrue("The problem issue's status matches the condition 'status = Resolved'",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(incidentProjectId.toString())));
    }

    @Test
    public void if_fails_linkedissue_status_not_matched() {
        // given
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();
        // when
        linkProblemIncident(problemIssue, incidentIssue);
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS);
        // The problem issue is Resolved, so this JQL names a status that the issue is not in.
        processRule(problemIssue, "status = 'In Progress'");
        // then
        Assert.assertFalse("The problem issue's status doesn't match the condition 'status = In Progress'",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(incidentProjectId.toString())));
    }

    @Test
    public void if_succeeds_blank_jql() {
        // given
        Issue problemIssue = createProblemIssue();
        Issue incidentIssue = createIncidentIssue();
        // when
        linkProblemIncident(problemIssue, incidentIssue);
        getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS);
        // An empty JQL string, for which the assertion expects the condition to pass for the
        // linked issue.
        processRule(problemIssue, "");
        // then
        Assert.assertTrue("Blank jql accepts everything",
                getAutomationBackdoorClient().actionWasTriggered(getUniqueIfActionId(incidentProjectId.toString())));
    }

    /**
     * Links by issue id with the Blocks type, problem issue first and incident issue second.
     */
    private void linkProblemIncident(Issue problemIssue, Issue incidentIssue) {
        LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withId(problemIssue.id),
                ResourceRef.withId(incidentIssue.id),
                null);
        linkIssueClient.linkIssues(linkRequest);
    }

    private Issue createIncidentIssue() {
        IssueCreateResponse incidentIssueResponse = backdoor.issues().createIssue(incidentProject.getProjectKey(), "IncidentIssue");
        return issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue() {
        IssueCreateResponse problemIssueResponse = backdoor.issues().createIssue(problemProject.getProjectKey(), "ProblemIssue");
        return issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    /**
     * Sets up a rule on the incident project that runs as admin and has a linked-issue JQL
     * if-condition, then fires the manual when. For example, with an incident project id of 10100
     * the when id is ifSucceedsWhen10100, and the action id comes from
     * getUniqueIfActionId("10100"), the same call the tests assert on.
     */
    private void processRule(Issue problemIssue, String jql) {
        Map<String, String> ifData = Maps.newHashMap();

        ifData.put("jql", jql);

        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-jql-if-condition";
        // Built once and passed to both setupIfTest and triggerWhen, so the trigger reaches this
        // rule.
        String whenId = "ifSucceedsWhen" + incidentProjectId;
        //When
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(incidentProjectId);
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // Registers the rule under the action id that the tests later check with
        // actionWasTriggered.
        getTestHelper().setupIfTest(
                "Linked issue JQL if condition test succeeds",
                projectContext,
                userContext,
                ifModuleKey, ifData, whenId, getUniqueIfActionId(incidentProjectId.toString()));

        Map<String, Object> data = Maps.newHashMap();
        // Only the linked issue key is sent, and the assertions expect the JQL to be checked
        // against that problem issue rather than against the incident issue.
        data.put("com.automation.linked.issueKey", problemIssue.key);
        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, data);

    }

}
