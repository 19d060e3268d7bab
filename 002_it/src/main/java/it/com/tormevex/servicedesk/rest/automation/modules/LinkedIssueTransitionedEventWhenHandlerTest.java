/*
 * Integration tests for the linked issue when handler: a rule on the first project should fire
 * when an issue linked to that project's issue is transitioned. setUp creates two projects with
 * one issue in each, along with the shared when data, action id and project context. Each test
 * then registers the rule with a run-as user, links the first project's issue to the help desk
 * issue, and resolves the help desk issue. It then polls through isWhenTriggered for exactly one
 * result under whenActionId. Run as admin the rule is expected to fire, and run as ronald it is
 * not.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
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

import junit.framework.Assert;

import org.hamcrest.Matchers;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class LinkedIssueTransitionedEventWhenHandlerTest extends AutomationRestTest{

    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Complete module key of the when handler under test, passed to setupWhenTest.
     */
    private static final String ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY =
            "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-when-handler";

    public static final String RESOLVED_STATUS = "Resolved";

    private TestDataContext testDataContext;

    private ProjectResponse oneProject;

    private ProjectResponse helpDeskProject;

    private IssueClient issueClient = new IssueClient(getEnvironmentData());

    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    private Map<String, String> whenData;

    private ProjectContextRequest projectContext;

    private String whenActionId;

    private String oneIssueKey;

    private String helpDeskIssueKey;

    @Before
    public void setUp() {
        // Projects are created first because setupTestIssues reads their keys.
        setupTestProjects();

        setupTestIssues();

        // Empty when config, so the handler is set up with no options.
        whenData = Maps.newHashMap();
        // Keyed by oneProject's id. setupWhenTest and isWhenTriggered both use this id, so results
        // are looked up for the rule made in the test.
        whenActionId = getUniqueWhenActionId(oneProject.getProjectId().toString());
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        projectContext = getTestHelper().getProjectContextRequest(oneProject.getProjectId());
    }

    private void setupTestIssues() {
        oneIssueKey = backdoor.issues().createIssue(oneProject.getProjectKey(), "First issue").key;
        helpDeskIssueKey = backdoor.issues().createIssue(helpDeskProject.getProjectKey(), "Help desk issue").key;
    }

    private void setupTestProjects() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        // ronald is created here with only a name, password, full name and email, and the
        // permission test runs the rule as this user.
        testDataContext.createUser("ronald").password("ronald").fullName("ronald").email("ronald@example.com");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        oneProject = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        helpDeskProject = integrationTestSetupResponse.getProjectSetupResponses().get(1);
    }

    @AfterClass
    public static void tearDownClass() {
        // Turns this site-wide dark feature off once, after all tests in the class have run.
        backdoor.darkFeatures().disableForSite("sd.automation.issue.linked.phase1.enabled");
    }

    @Test
    public void when_will_be_triggered_on_linked_issue_transitioned() {
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        //when
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        getTestHelper().setupWhenTest(
                String.format("Issue transitioned with %s user", "admin"),
                projectContext,
                userContext,
                ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY,
                whenData, whenActionId);
        // Checked right after the rule is set up and before any link exists, so no result may be
        // present yet.
        Assert.assertFalse("Expect no rule message constructed if the issue is not linked with any other issue", isWhenTriggered());
        //and
        linkTwoIssues(oneIssueKey, helpDeskIssueKey);
        // Resolving the help desk issue, which is now linked to oneProject's issue, is the event
        // the handler should react to.
        transitionAnIssueToResolved(helpDeskIssueKey);
        //then
        Assert.assertTrue("Expect 1 rule is constructed if the ProblemIssue is linked to the IncidentIssue", isWhenTriggered());
    }

    @Test
    public void when_will_not_be_triggered_on_linked_issue_transitioned_if_no_permission() {
        //when
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("ronald");
        getTestHelper().setupWhenTest(
                String.format("Issue transitioned with %s user", "ronald"),
                projectContext,
                userContext,
                ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY,
                whenData, whenActionId);
        //and
        linkTwoIssues(oneIssueKey, helpDeskIssueKey);
        transitionAnIssueToResolved(helpDeskIssueKey);
        //then
        Assert.assertFalse(
                "Expect no rule message constructed if the user ronald doesn't have permission to view the IncidentIssue",
                isWhenTriggered());

    }

    /**
     * Links by issue key with the Blocks type, taking the first and second issue in the order
     * given.
     */
    private void linkTwoIssues(String firstIssueKey, String secondIssueKey) {
        LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withKey(firstIssueKey),
                ResourceRef.withKey(secondIssueKey),
                null);
        linkIssueClient.linkIssues(linkRequest);
    }

    private void transitionAnIssueToResolved(String issueKey) {
        // Fetches the issue with transitions expanded and hands it to the test helper, which moves
        // it to Resolved.
        getTestHelper().transitionIssueToStatus(issueClient.get(issueKey, Issue.Expand.transitions), RESOLVED_STATUS);
    }

    /**
     * Waits, bounded by Poller.by(200L), until exactly one result exists for whenActionId.
     * Poller.waitUntil throws AssertionError when the wait ends without a match, and that is
     * turned into false, so zero results and more than one result both read as not triggered.
     */
    private boolean isWhenTriggered() {
        try{
            return Poller.waitUntil(Conditions.forSupplier(() -> getAutomationBackdoorClient().getResults(whenActionId).size() == 1), Matchers.is(true),
                    Poller.by(200L));
        } catch (AssertionError e){
            return false;
        }
    }

}
