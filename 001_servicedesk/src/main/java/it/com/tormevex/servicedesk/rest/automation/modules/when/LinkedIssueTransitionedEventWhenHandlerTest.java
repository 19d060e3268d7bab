/*
 * Integration test that checks the linked-issue when handler produces exactly one message when an
 * issue linked to one in the watched project is moved to Resolved. setUp creates two service desk
 * projects and a test user, one issue in each project, a unique action id from the first project's
 * id, and a project context scoped to that first project. The test registers the handler on the
 * first project as the admin. It then links the first project's issue to the help desk issue with
 * a Blocks link, resolves the help desk issue, and polls for the rule message.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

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
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

/**
 * Tagged with CanAffectOtherTests because each run adds projects, issues, links and rules to the
 * shared instance.
 */
@Category(CanAffectOtherTests.class)
public class LinkedIssueTransitionedEventWhenHandlerTest extends AutomationRestTest {

    /**
     * Class-level rule that wraps every test in this class with a ServiceDeskDataRestoreRule for
     * SuperEmptyDataSet.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Module key that selects the linked-issue when handler to register.
     */
    private static final String ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:linked-issue-when-handler";
    public static final String RESOLVED_STATUS = "Resolved";
    private TestDataContext testDataContext;
    private ProjectResponse oneProject;
    private ProjectResponse helpDeskProject;
    private IssueClient issueClient = new IssueClient(environmentData());
    private LinkIssueClient linkIssueClient = new LinkIssueClient(environmentData());
    /**
     * Handler settings: setUp replaces this with an empty map, so the handler is registered with
     * no extra values.
     */
    private Map<String,String> whenData;
    private ProjectContextRequest projectContext;
    private String whenActionId;
    private String oneIssueKey;
    private String helpDeskIssueKey;

    @Before
    public void setUp() {

        // Projects must exist first, because setupTestIssues reads their keys.
        setupTestProjects();
        setupTestIssues();

        whenData = Maps.newHashMap();

        // The action id comes from oneProject, the project the rule is scoped to, and is unique
        // per call.
        whenActionId = getUniqueWhenActionId(oneProject.getProjectId().toString());

        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());

        // The rule is scoped only to oneProject, while the issue that gets resolved lives in
        // helpDeskProject. The trigger can therefore only come through the link.
        projectContext = getTestHelper().getProjectContextRequest(oneProject.getProjectId());
    }

    private void setupTestIssues() {
        // Each backdoor call creates the issue and returns an object whose key field is kept for
        // linking and transitioning.
        oneIssueKey = backdoor.issues().createIssue(oneProject.getProjectKey(), "First issue").key;
        helpDeskIssueKey = backdoor.issues().createIssue(helpDeskProject.getProjectKey(), "Help desk issue").key;
    }

    private void setupTestProjects() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        testDataContext.createUser("testuser").password("testuser").fullName("testuser").email("testuser@example.com");
        IntegrationTestSetupResponse integrationTestSetupResponse =
                backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // Index 0 is taken as the watched project and index 1 as the help desk, following the
        // order of the setup responses; each entry is cast to ProjectResponse.
        oneProject = (ProjectResponse) integrationTestSetupResponse.getProjectSetupResponses().get(0);
        helpDeskProject = (ProjectResponse) integrationTestSetupResponse.getProjectSetupResponses().get(1);
    }

    @Test
    public void when_will_be_triggered_on_linked_issue_transitioned() {
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
        // The rule runs as the admin, the same user that later resolves the issue.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupWhenTest(String.format("Issue transitioned with %s user", "admin"), projectContext,
                userContext,
                ISSUE_TRANSITIONED_WHEN_HANDLER_COMPLETE_KEY,
                whenData,
                whenActionId);

        // The link has to exist before the transition, so that the resolved issue counts as linked
        // to oneIssueKey.
        linkTwoIssues(oneIssueKey, helpDeskIssueKey);
        transitionAnIssueToResolved(helpDeskIssueKey);

        // Waits up to the default timeout for one message under whenActionId; the assertion then
        // fails on zero messages or more than one.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        MatcherAssert.assertThat("There is a single rule message response", results.size(), CoreMatchers.is(1));
    }

    private void linkTwoIssues(final String firstIssueKey, String secondIssueKey) {
        // Builds a link of the type named "Blocks" between the two issues given by key, with the
        // last argument left null.
        LinkRequest linkRequest = new LinkRequest(
                ResourceRef.withName("Blocks"),
                ResourceRef.withKey(firstIssueKey),
                ResourceRef.withKey(secondIssueKey),
                null);
        linkIssueClient.linkIssues(linkRequest);
    }

    private void transitionAnIssueToResolved(String issueKey) {
        // Fetches the issue with transitions expanded and hands it to the helper, which moves it
        // to RESOLVED_STATUS as the admin.
        getTestHelper().transitionIssueToStatus(issueClient.get(issueKey, Issue.Expand.transitions), RESOLVED_STATUS, "admin");
    }

}
