/*
 * Integration test of the auto-answer approval automation action, run with its feature flag on.
 * Fixtures supply an admin, an approver and a customer in a fresh project, and before each test
 * the automation, backdoor and approvals clients are logged in as that admin. The test saves a
 * rule whose action answers approvals with approved, has the customer raise a purchase request
 * naming the approver, and checks that one approval is pending. It then fires the rule for that
 * issue, waits for the run, and checks that the approval is gone from the active list and has a
 * final decision of approved.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.backdoor.ApprovalBackdoorClient;
import it.com.tormevex.servicedesk.client.approvals.ApprovalsClient;
import it.com.tormevex.servicedesk.client.approvals.response.ApprovalResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.webdriver.approvals.ApprovalsIntegrationTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class AutoAnswerApprovalThenActionTest extends AutomationRestTest {
    private static final String autoAnswerThenModuleKey = "com.atlassian.servicedesk.approvals-plugin:auto-answer-approval-action";
    private static final String APPROVAL_DECISION_TYPE = "approvalDecisionType";
    private final static String APPROVED_DECISION = "approved";
    private static final String PURCHASE_REQUEST = "Purchase request";

    /**
     * Turns the auto-answer approval feature flag on for the whole class, since the action
     * configured below depends on it.
     */
    @ClassRule
    public static TestRule classRule = new FeatureFlagRule(
            backdoor.getTestkit(),
            Sets.newHashSet(
                    SDIntegrationTestFeatureFlags.AUTO_ANSWER_APPROVAL()));

    /**
     * Helper that builds approval requests; it is also given the mail support from the base class.
     */
    private final ApprovalsIntegrationTestSupport approvalTestSupport = new ApprovalsIntegrationTestSupport(backdoor, mailSupport);
    private final ApprovalsClient approvalsClient = backdoor.approvalsClient();
    private final ApprovalBackdoorClient approvalBackdoorClient = backdoor.approvalBackdoorClient();

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture approver = UserFixture.createUser().build();

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    /**
     * The project is created by the admin fixture, which holds both the admin and agent roles; the
     * approver is only an agent and the customer raises the request.
     */
    @Fixture
    private SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .withUser(approver, UserRole.AGENT)
            .build();

    @Before
    public void setup() {
        // Resolves the project fixture before the clients are switched to the admin it was created
        // with.
        project.get();
        getAutomationClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        getBackdoorClient().as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        approvalsClient.as(admin.get().getUsername(), Option.some(admin.get().getPassword()));
        // Clears stored rule results before each test.
        getAutomationBackdoorClient().resetRuleResults();
    }

    @Test
    public void autoApprove_when_callThenAction() {
        // The rule is saved before the request exists and only acts when it is triggered below
        // with the issue key.
        RuleSetResponse ruleSetResponse = setupAutoAnswerThen(APPROVED_DECISION);
        String issueKey = createPurchaseRequestWithApproval(customer);
        // Active approvals are read as the approver, who is the user named in the approvers field.
        approvalsClient.as(approver.get().getUsername(), Option.some(approver.get().getPassword()));
        ApprovalResponse[] activeApprovals = approvalsClient.getActiveApprovals(issueKey);
        // Exactly one pending approval is required, because its id is kept from this array for the
        // final check after the list has emptied.
        Assert.assertTrue(activeApprovals.length == 1);
        Map<String,String> data = new HashMap<>();
        data.put("issueKey", issueKey);
        // Fires the rule by hand for the new issue, using the same when id that
        // setupAutoAnswerThen registered the rule under.
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", getThenWhenIdForProject(project.get().getProjectId()), data);
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetResponse.getId());
        Assert.assertTrue(executionSuccessful);
        approvalsClient.as(approver.get().getUsername(), Option.some(approver.get().getPassword()));
        ApprovalResponse[] activeApprovalsAfterExecution = approvalsClient.getActiveApprovals(issueKey);
        // Zero active approvals means the action answered the approval without the approver doing
        // so.
        Assert.assertTrue(activeApprovalsAfterExecution.length == 0);

        // Uses the approval id captured before execution, since the list read after execution is
        // empty; the endpoint must return 200 with decision approved.
        approvalBackdoorClient.givenGetFinalDecisionEndPoint(approver, activeApprovals[0].getId())
                .statusCode(200)
                .body("decision", CoreMatchers.is(APPROVED_DECISION));
    }

    /**
     * Registers a rule whose then action answers approvals with the given decision; it runs as the
     * admin, identified here by user key rather than username.
     */
    private RuleSetResponse setupAutoAnswerThen(String decisionType) {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", autoAnswerThenModuleKey);
        thenData.put(APPROVAL_DECISION_TYPE, decisionType);

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.get().getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.get().getUserKey());
        return getTestHelper().setupThenTest("Auto Approve Approval", projectContext, userContext,
                autoAnswerThenModuleKey, thenData, getThenWhenIdForProject(project.get().getProjectId()));
    }

    /**
     * Builds the approvers field value from the approver's username and raises a Purchase request
     * with summary Please approve as the given user, returning the new issue key.
     */
    private String createPurchaseRequestWithApproval(UserFixture user) {
        Map<String, Object> approverFieldMap = approvalTestSupport.createFieldsMapWithApproversValue(approver.get().getUsername());
        return approvalTestSupport.createRequestWithApprovers(user.get().getUsername(), user.get().getPassword(), project.get(),
                "Please approve", PURCHASE_REQUEST, approverFieldMap).getIssueKey();
    }

}
