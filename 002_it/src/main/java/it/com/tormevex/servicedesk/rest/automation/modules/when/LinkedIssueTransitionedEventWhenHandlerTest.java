/*
 * Checks that the linked-issue when-handler fires for a rule in one service desk when an issue in
 * a second service desk, linked to an issue in the first, is resolved. setUp builds two service
 * desks with an admin user plus an extra user, then creates one issue in each. It then derives the
 * action ID and the project context from the first project and logs the clients in as admin. The
 * test registers the rule, links the two issues with a "Blocks" link, resolves the help desk issue
 * and expects one rule message. After all tests a site dark feature is disabled.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class LinkedIssueTransitionedEventWhenHandlerTest extends AutomationRestTest {

    /**
     * Restores the empty data set once before the class runs.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Module key of the when-handler the rule is bound to.
     */
    private static final String ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-when-handler";

    public static final String RESOLVED_STATUS = "Resolved";

    private TestDataContext testDataContext;
    private ProjectResponse oneProject;
    private ProjectResponse helpDeskProject;
    private IssueClient issueClient = new IssueClient(getEnvironmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(getEnvironmentData());

    private Map<String,String> whenData;
    private ProjectContextRequest projectContext;
    private String whenActionId;
    private String oneIssueKey;
    private String helpDeskIssueKey;

    @Before
    public void setUp() {
        // Projects must exist first because setupTestIssues uses their keys, and the action ID and
        // context below come from oneProject.
        setupTestProjects();
        setupTestIssues();
        whenData = Maps.newHashMap();
        whenActionId = getUniqueWhenActionId(oneProject.getProjectId().toString());

        // Logs in as admin with no password given.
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
        // The user is added to the test data before buildData, so it is created together with the
        // projects.
        testDataContext.createUser("sampleuser").password("sampleuser").fullName("sampleuser").email("sampleuser@example.com");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // The first project in the setup response is used for the rule and the second for the
        // linked issue, so this relies on the response keeping the setup order.
        oneProject = (ProjectResponse) integrationTestSetupResponse.getProjectSetupResponses().get(0);
        helpDeskProject = (ProjectResponse) integrationTestSetupResponse.getProjectSetupResponses().get(1);
    }

    @AfterClass
    public static void tearDownClass() {
        // Turned off site-wide after every test in the class has run.
        backdoor.darkFeatures().disableForSite("sd.automation.issue.linked.phase1.enabled");
    }


    @Test
    public void when_will_be_triggered_on_linked_issue_transitioned() {
        // Given
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());

        //Create rule
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");
        // The rule is scoped to oneProject through projectContext, while the transitioned issue
        // belongs to helpDeskProject, so a message can only come through the link.
        getTestHelper().setupWhenTest(
                String.format("Issue transitioned with %s user", "admin"),
                projectContext,
                userContext,
                ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY,
                whenData,
                whenActionId);

        // When
        linkTwoIssues(oneIssueKey, helpDeskIssueKey);
        // Linking happens first, so the transition takes place while the issues are already
        // linked.
        transitionAnIssueToResolved(helpDeskIssueKey);

        // Then
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        // Exactly one message must arrive within the default poll timeout.
        MatcherAssert.assertThat("There is a single rule message response", results.size(), CoreMatchers.is(1));
    }

    private void linkTwoIssues(String firstIssueKey, String secondIssueKey) {
        // A link of type "Blocks" between the two issues given by key, with null as the fourth
        // argument.
        LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withKey(firstIssueKey),
                ResourceRef.withKey(secondIssueKey),
                null
        );
        linkIssueClient.linkIssues(linkRequest);
    }

    private void transitionAnIssueToResolved(String issueKey) {
        // Transitions are expanded so the helper can find the one that leads to "Resolved"; the
        // move is made as admin.
        Issue issue = issueClient.get(issueKey, Issue.Expand.transitions);
        getTestHelper().transitionIssueToStatus(issue, RESOLVED_STATUS, "admin");
    }
}
