/*
 * Integration tests for the linked-issue JQL if-condition of the service desk automation rules.
 * Each test creates a problem issue and an incident issue in a fixture project, links them, moves
 * the problem issue to Resolved, and then calls processRule with a JQL string. processRule
 * registers a rule whose if-condition carries that JQL, then fires a manual when-trigger whose
 * message names the problem issue. The assertion checks whether the rule's action, keyed by the
 * project id, ran. All clients are logged in as the fixture admin in setUp before any of this
 * happens.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Option;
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

import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class LinkedIssueJqlIfConditionTest extends AutomationRestTest {

    /**
     * Target status for transitionIssueToStatus; the JQL strings in the tests are compared against
     * it.
     */
    public static final String RESOLVED_STATUS = "Resolved";
    /**
     * Both REST clients start unauthenticated and are logged in as the admin in setUp.
     */
    private IssueClient issueClient = new IssueClient(getEnvironmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    /**
     * The admin is both project admin and agent, and the customer user holds only the customer
     * role.
     */
    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(admin).
            withUser(admin, UserRole.ADMIN, UserRole.AGENT).withUser(customer, UserRole.CUSTOMER).build();

    /**
     * Read during field initialisation, so it works only because testProject is declared above it.
     */
    private final Long projectId = this.testProject.get().getProjectId();

    @Before
    public void setUp() {
        // Every client acts as the same admin, so issue creation, linking, transitions and rule
        // setup all run with that user's permissions.
        this.getAutomationClient().as(this.admin.get().getUsername(), Option.none());
        this.getBackdoorClient().as(this.admin.get().getUsername(), Option.none());
        this.backdoor.issueClient().loginAs(this.admin.get().getUsername());
        this.issueClient.loginAs(this.admin.get().getUsername());
        this.linkIssueClient.loginAs(this.admin.get().getUsername());
    }

    @Test
    public void if_succeeds_jql_matches() {
        Issue problemIssue = this.createProblemIssue();

        Issue incidentIssue = this.createIncidentIssue();
        linkProblemIncident(problemIssue, incidentIssue);

        // The transition must happen before processRule, because the condition is evaluated when
        // the trigger fires.
        this.getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, this.admin.get().getUsername());
        this.processRule(problemIssue, "status = 'Resolved'");

        Assert.assertTrue("The problem issue's status matches the condition 'status = Resolved'",
                this.getAutomationBackdoorClient().actionWasTriggered(this.getUniqueIfActionId(projectId.toString()))
        );
    }

    @Test
    public void if_fails_linkedissue_status_not_matched() {
        Issue problemIssue = this.createProblemIssue();

        Issue incidentIssue = this.createIncidentIssue();
        this.linkProblemIncident(problemIssue, incidentIssue);

        this.getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, this.admin.get().getUsername());
        // Same setup as the success case; only the JQL differs, so a false result here comes from
        // the status mismatch alone.
        this.processRule(problemIssue, "status = 'In Progress'");
        Assert.assertFalse("The problem issue's status doesn't match the condition 'status = In Progress'",
                this.getAutomationBackdoorClient().actionWasTriggered(this.getUniqueIfActionId(this.testProject.get().getProjectId().toString()))
        );
    }

    @Test
    public void if_succeeds_blank_jql() {
        Issue problemIssue = this.createProblemIssue();

        Issue incidentIssue = this.createIncidentIssue();
        this.linkProblemIncident(problemIssue, incidentIssue);

        this.getTestHelper().transitionIssueToStatus(problemIssue, RESOLVED_STATUS, this.admin.get().getUsername());
        // An empty JQL string is expected to let the action run.
        this.processRule(problemIssue, "");

        Assert.assertTrue("Blank jql accepts everything",
                this.getAutomationBackdoorClient().actionWasTriggered(this.getUniqueIfActionId(this.testProject.get().getProjectId().toString()))
        );
    }

    private void linkProblemIncident(Issue problemIssue, Issue incidentIssue) {
        // Uses the "Blocks" link type, with the problem issue given before the incident and no
        // fourth argument.
        LinkRequest linkRequest = new LinkRequest(ResourceRef.withName("Blocks"), ResourceRef.withId(problemIssue.id), ResourceRef.withId(incidentIssue.id), null);
        this.linkIssueClient.linkIssues(linkRequest);
    }

    private Issue createIncidentIssue() {
        IssueCreateResponse incidentIssueResponse = this.backdoor.issues().createIssue(this.testProject.get().getProjectKey(), "IncidentIssue");
        // Re-fetched with transitions expanded, so the returned Issue carries the data
        // transitionIssueToStatus is given later.
        return this.issueClient.get(incidentIssueResponse.key, Issue.Expand.transitions);
    }

    private Issue createProblemIssue() {
        IssueCreateResponse problemIssueResponse = this.backdoor.issues().createIssue(this.testProject.get().getProjectKey(), "ProblemIssue");
        return this.issueClient.get(problemIssueResponse.key, Issue.Expand.transitions);
    }

    private void processRule(Issue problemIssue, String jql) {
        // The if-condition's only configuration is the JQL, stored under the "jql" key.
        Map<String, String> ifData = Maps.newHashMap();
        ifData.put("jql", jql);

        String ifModuleKey = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-jql-if-condition";

        // Example: for project id 10100 the when id is "ifSucceedsWhen10100", so every test in a
        // project shares one trigger id.
        String whenId = "ifSucceedsWhen" + this.testProject.get().getProjectId();

        ProjectContextRequest projectContext = this.getTestHelper().getProjectContextRequest(this.testProject.get().getProjectId());
        RunAsUserContextConfigRequest userContext = this.getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The action id passed here is the same id the tests later pass to actionWasTriggered.
        this.getTestHelper().setupIfTest("Linked issue JQL if condition test succeeds", projectContext, userContext, ifModuleKey, ifData,
                whenId, this.getUniqueIfActionId(this.testProject.get().getProjectId().toString()));

        Map<String, Object> data = Maps.newHashMap();
        // The problem issue's key is the only value in the trigger message, sent under the linked
        // issue key name.
        data.put("com.automation.linked.issueKey", problemIssue.key);
        this.getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId, data);
    }
}
