/*
 * Integration tests for the issue-created when handler, set up like the commented-handler tests.
 * setUp creates two service desks with an admin and an extra user. Each test registers a when-test
 * rule set scoped to the first project under a project-based action id, creates an issue through
 * the backdoor, and counts the rule messages recorded under that id. Creating an issue in the
 * first project as admin expects one message carrying an issueKey; creating it in the second
 * project, or running the rule as the extra user, expects none. The rule set is always registered
 * before the issue is created, because the creation is the event under test.
 */
package it.com.tormevex.servicedesk.rest.automation.modules;

import com.atlassian.fugue.Option;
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

import junit.framework.Assert;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public final class IssueCreatedWhenHandlerTest extends AutomationRestTest {
    /**
     * Complete module key of the issue-created when handler, passed to every setupWhenTest call in
     * this class.
     */
    static final String ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-created-automation-rule-when-handler";

    private TestDataContext testDataContext;
    private ProjectResponse projectOne;
    private Long projectOneId;
    private ProjectResponse projectTwo;

    /**
     * Restores the empty data set once for the whole class; per-test data comes from setUp.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        // The extra user is added before buildData so it is created with the two service desks;
        // the permission test runs the rule as this user.
        testDataContext.createUser("ronald").password("ronald").fullName("ronald").email("ronald@example.com");
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();
        // The second project exists only to create an issue outside the rule's scope.
        projectTwo = integrationTestSetupResponse.getProjectSetupResponses().get(1);

        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }


    @Test
    public void when_triggers_on_issue_created() {
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupWhenTest(
            String.format("Issue creation with %s user", "admin"),
            projectContext,
            userContext,
            ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        // The issue is created only after setupWhenTest has registered the rule.
        backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOneId.toString()));

        Assert.assertEquals("There must be a rule message sent", 1, results.size());
        // This only checks that the message has an issueKey entry, not its value, because the
        // created issue's key is not kept here.
        org.junit.Assert.assertTrue("The rule message contains info of just created issue", results.get(0).getData().containsKey("issueKey"));
    }

    @Test
    public void when_does_not_trigger_on_issue_created_of_different_project() {
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        getTestHelper().setupWhenTest(
            String.format("Issue creation with %s user", "admin"),
            projectContext,
            userContext,
            ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        // The issue is created in projectTwo while the rule is scoped to projectOne, so no message
        // should be recorded.
        backdoor.issues().createIssue(projectTwo.getProjectKey(), "testIssue");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOneId.toString()));

        Assert.assertEquals("There must be no rule messages sent", 0, results.size());
    }

    @Test
    public void when_does_not_trigger_on_issue_created_if_no_permission() {
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        // Same project and handler as the first test, but the rule runs as the extra user, so the
        // expected count drops from one to zero.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("ronald");

        getTestHelper().setupWhenTest(
            String.format("Issue creation with %s user", "ronald"),
            projectContext,
            userContext,
            ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY,
            whenData,
            getUniqueWhenActionId(projectOneId.toString()));

        backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(getUniqueWhenActionId(projectOneId.toString()));

        Assert.assertEquals("There must be no rule messages sent", 0, results.size());
    }
}
