/*
 * Integration test that checks a rule built on the approval-required WHEN handler fires when a
 * service desk request is created with approvers, and that its rule message carries the issue id
 * and the approver usernames. Class rules restore an empty data set, enable the approval WHEN
 * handler feature flag and enable outgoing mail, from outermost to innermost. Before each test,
 * setUp builds a fresh ITIL project with four users. The test registers the rule under a
 * per-portal action id and creates a request naming two approvers. It then polls the automation
 * backdoor for a single message under that id and decodes its approvers JSON into a set.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationTestHelper;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Ensures the "approval required" WHEN handler produces the correct output.
 */
@Category({CanAffectOtherTests.class})
public class ApprovalRequiredWhenHandlerTest extends AutomationRestTest {
    // Shared Gson instance, used here only to decode the JSON-encoded approver set held in the
    // rule message.
    private static final Gson GSON = new Gson();
    // The TypeToken captures the generic Set<String> type, which Set.class alone cannot give Gson;
    // decoding into a set means order is not checked and duplicate usernames would collapse into
    // one.
    private static final Type GSON_APPROVAL_SET_TYPE = new TypeToken<Set<String>>() {
    }.getType();
    // Key under which the rule message stores the new approvers as a JSON string.
    private static final String NEW_APPROVERS_MESSAGE_KEY = "newApproversKeys";

    private ApprovalsIntegrationTestSupport approvalsTestSupport;

    // These users are built once per class but added to each newly generated project in
    // setupTestData: AGENT is the user the rule runs as, CUSTOMER_USER raises the request, and the
    // two approvers are named on it.
    static final UserWithRoles AGENT = UserWithRoles.agentUser();
    static final UserWithRoles APPROVER_1 = UserWithRoles.customerUser();
    static final UserWithRoles APPROVER_2 = UserWithRoles.customerUser();
    static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();

    // Reassigned by every setUp, so each test works against its own project.
    private ProjectResponse project;

    // RuleChain fixes the order: the data restore is outermost and runs first, so the feature flag
    // and mail settings are applied after the empty data set is restored.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.APPROVAL_WHEN_HANDLER().featureKey())))
            .around(new OutgoingMailEnabledRule(mailSupport));

    @Before
    public void setUp() {
        // Built per test around the backdoor and mail support, and used to create requests that
        // carry approvers.
        approvalsTestSupport = new ApprovalsIntegrationTestSupport(backdoor, mailSupport);
        // Must run before the test body, because it assigns project, from which the action id and
        // rule scope are derived.
        setupTestData();
        // Both clients act as admin, so rule setup and result polling run with admin rights.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();
    }

    private void setupTestData() {
        // A random 10-character key, used as both project key and name, keeps each test's project
        // apart, since data is restored only once per class.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        TestDataContext testDataContext = IntegrationTestSetupGenerator
                .baseTestSetupWithProjectType(projectKey, projectKey, SDTemplateType.ITIL);
        // All four users join the project, so the customer can raise the request and the approvers
        // can be named on it.
        testDataContext.extendProject(projectKey).withUser(AGENT).withUser(CUSTOMER_USER).withUser(APPROVER_1).withUser(APPROVER_2);
        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        project = setupResponse.project(projectKey);
    }

    @Test
    public void when_triggers_on_approval_created() {
        // The action id is derived from the portal id, so the messages polled under it belong to
        // this test's rule.
        String whenActionId = getUniqueIfActionId(project.getPortalId().toString());
        // The rule must exist before the request is created, or the approval event would have no
        // rule to trigger.
        setupWhenHandler(whenActionId);

        // The fields map sets the approvers field to both usernames, which the rule message is
        // later expected to echo.
        Map<String, Object> additionalFields = approvalsTestSupport.createFieldsMapWithApproversValue(APPROVER_1.getUsername(), APPROVER_2.getUsername());
        Long issueId = approvalsTestSupport.createRequestWithApprovers(CUSTOMER_USER,
                project,
                "Please update to the latest version of SD - approval WHEN test",
                "Upgrade or change a server",
                additionalFields).getIssueId();

        // Waits for one message under whenActionId; any extra message would fail the size
        // assertion that follows.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);
        Assert.assertEquals("There is a single rule message response", 1, results.size());

        Map<String, String> responseData = results.get(0).getAllValues();
        // Message values are strings, so the numeric issue id is compared in its string form.
        Assert.assertEquals("Issue ID is passed through as expected", responseData.get("issueId"), issueId.toString());

        // The value is a JSON array of usernames, for example ["a","b"], which decodes to a
        // two-element set.
        Set<String> newApproversFromExecution = GSON.fromJson(responseData.get(NEW_APPROVERS_MESSAGE_KEY), GSON_APPROVAL_SET_TYPE);
        List<String> expectedApprovers = new ArrayList<>();
        expectedApprovers.add(APPROVER_1.getUsername());
        expectedApprovers.add(APPROVER_2.getUsername());
        // A size of exactly 2 together with containsAll of both expected names makes the decoded
        // set equal to the expected approvers.
        Assert.assertEquals("Expected 2 approvers in rule execution", newApproversFromExecution.size(), 2);
        Assert.assertTrue("Expected all approver user names to match", newApproversFromExecution.containsAll(expectedApprovers));
    }

    // Registers a WHEN-only rule scoped to the project and run as AGENT, with the
    // approval-required handler module key and an empty config map; its messages are tagged with
    // whenActionId.
    private void setupWhenHandler(String whenActionId) {
        AutomationTestHelper testHelper = getTestHelper();
        ProjectContextRequest projectContext = testHelper.getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = testHelper.getRunAsSpecificUserContextRequest(AGENT.getUsername());

        testHelper.setupWhenTest(
                "Approval required WHEN handler test rule",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:approval-required-when-handler",
                Maps.newHashMap(),
                whenActionId);
    }
}
