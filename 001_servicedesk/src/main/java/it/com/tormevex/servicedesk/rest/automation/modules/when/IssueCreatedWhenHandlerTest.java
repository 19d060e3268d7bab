/*
 * Integration test that checks the issue-created WHEN handler emits a message when an issue is
 * created in the project a rule is scoped to. A class rule restores an empty data set once per
 * class; setUp then builds two service desks with an admin user plus one more user, keeps both
 * projects and switches the clients to admin. The test registers a WHEN rule scoped to the first
 * project and run as admin, creates an issue through the backdoor and polls for exactly one
 * message.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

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

@Category({CanAffectOtherTests.class})
public final class IssueCreatedWhenHandlerTest extends AutomationRestTest {
    // Complete module key of the issue-created WHEN handler, passed to setupWhenTest to pick the
    // handler for the rule.
    static final String ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-created-automation-rule-when-handler";

    private TestDataContext testDataContext;
    private ProjectResponse projectOne;
    // Cached id of the first project, used to derive the unique WHEN id.
    private Long projectOneId;
    private ProjectResponse projectTwo;

    // The restore runs once per class, so each setUp adds its generated data on top of the same
    // restored instance.
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        testDataContext = IntegrationTestSetupGenerator.twoServiceDesksWithAdminUser();
        // The extra user is registered in the context before buildData, so it is part of the data
        // sent to the setup backdoor.
        testDataContext.createUser("ronald").password("ronald").fullName("ronald").email("ronald@example.com");

        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // Projects are taken by position in the setup response, first and second.
        projectOne = integrationTestSetupResponse.getProjectSetupResponses().get(0);
        projectOneId = projectOne.getProjectId();
        projectTwo = integrationTestSetupResponse.getProjectSetupResponses().get(1);
        // Both clients act as admin with Option.none() passed for the password.
        getAutomationClient().as("admin", Option.none());
        getBackdoorClient().as("admin", Option.none());
    }

    @Test
    public void when_triggers_on_issue_created() {
        // Empty WHEN data means the handler runs with no extra configuration.
        Map<String, String> whenData = Maps.newHashMap();
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest("admin");

        // The WHEN id is derived from the first project's id, which tags the messages polled
        // below.
        String whenId = getUniqueWhenActionId(projectOneId.toString());
        getTestHelper().setupWhenTest(
                String.format("Issue creation with %s user", "admin"),
                projectContext,
                userContext,
                ISSUE_CREATED_WHEN_HANDLER_COMPLETE_KEY,
                whenData,
                whenId
        );

        // The issue is created in projectOne, the project the rule is scoped to, after the rule
        // exists.
        backdoor.issues().createIssue(projectOne.getProjectKey(), "testIssue");

        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenId, 1);
        // Exactly one message is required; a second message under this id would fail the test.
        MatcherAssert.assertThat("The rule message contains info of just created issue", results.size(), CoreMatchers.is(1));
    }
}
