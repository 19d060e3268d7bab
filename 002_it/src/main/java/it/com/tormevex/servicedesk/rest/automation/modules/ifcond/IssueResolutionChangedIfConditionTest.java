/*
 * Checks the automation if condition that reacts to changes of an issue's resolution field. A
 * customer raises a request through the customer request client, a rule is registered with a
 * resolution-changed when handler and the if condition set to SET or CLEAR, and the resolution is
 * then edited through the backdoor as the project admin. The assertions read whether the rule's
 * unique if action fired, and each test deletes its rule set at the end. The class rules restore
 * an empty data set and wrap a feature flag rule for custom email notifications.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.ifcond;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class IssueResolutionChangedIfConditionTest extends AutomationRestTest {
    /**
     * Both are passed as resolution ids through ResourceRef.withId; having two distinct ids lets a
     * test change an already set resolution to a different one.
     */
    private static final String RESOLUTION_FIXED = "1";
    private static final String RESOLUTION_WONT_FIX = "2";

    /**
     * Assigned in setupIfRule and read by the assertions, so a test must call setupIfRule before
     * checking the action.
     */
    private String ifActionId;

    @Fixture
    private UserFixture projectAdmin = UserFixture.createUser().build();

    @Fixture
    private UserFixture customer = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture testProject = SDProjectFixture.createProject(projectAdmin)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .withUser(customer, UserRole.CUSTOMER)
            .build();

    /**
     * RuleChain makes the data restore the outer rule, so the restore is applied before the
     * feature flag rule and the flag is set on the restored data.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE)
    ).around(
            new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS()))
    );

    /**
     * Its name() ("SET" or "CLEAR") is the value stored under "fieldChangeType" in the if data.
     */
    private enum ResolutionFieldChangeType {
        SET,
        CLEAR
    }

    /**
     * Both clients act as the project admin with an explicit password, before each test.
     */
    @Before
    public void setUp() throws Exception {
        getAutomationClient().as(projectAdmin.get().getUsername(), Option.some(projectAdmin.get().getPassword()));
        getBackdoorClient().as(projectAdmin.get().getUsername(), Option.some(projectAdmin.get().getPassword()));
    }

    /**
     * The rule is registered before the resolution is set, so the edit in resolveIssue is the
     * change the when handler sees.
     */
    @Test
    public void testResolutionSetMatches() throws Exception {
        String issueKey = createTestIssueAsCustomer("issue to resolve");
        RuleSetResponse ruleSetResponse = setupIfRule(ResolutionFieldChangeType.SET);

        resolveIssue(issueKey, RESOLUTION_FIXED);

        Assert.assertTrue(getAutomationBackdoorClient().actionWasTriggered(ifActionId));
        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    @Ignore
    public void testResolutionClearMatches() throws Exception {
    }

    /**
     * The rule expects a CLEAR change, but the issue's resolution is only set and then switched
     * from one id to the other, never emptied, so the assertion expects no trigger.
     */
    @Test
    public void testResolutionUpdateDoesNotTriggerIf() throws Exception {
        String issueKey = createTestIssueAsCustomer("issue to clear resolution");
        RuleSetResponse ruleSetResponse = setupIfRule(ResolutionFieldChangeType.CLEAR);
        resolveIssue(issueKey, RESOLUTION_FIXED);

        resolveIssue(issueKey, RESOLUTION_WONT_FIX);

        Assert.assertFalse(getAutomationBackdoorClient().actionWasTriggered(ifActionId));
        getRuleSetClient().deleteRuleSet(ruleSetResponse.getId());
    }

    /**
     * Stores the unique if action id for the assertions and returns the rule set so the caller can
     * delete it after checking.
     */
    private RuleSetResponse setupIfRule(ResolutionFieldChangeType fieldChangeType) {
        Map<String, String> ifData = new HashMap<>();
        ifData.put("fieldChangeType", fieldChangeType.name());
        ifActionId = getUniqueIfActionId(testProject.get().getProjectId().toString());

        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(testProject.get().getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(projectAdmin.get().getUsername());
        // A real resolution-changed when handler with an empty when configuration is used here, so
        // the rule runs on actual field edits rather than on a manual trigger.
        return getTestHelper().setupIfTestWithSpecificWhenHandler(
                "Issue resolution changed if condition test succeeds",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-automation-rule-when-handler",
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-if-condition",
                Collections.emptyMap(),
                ifData,
                ifActionId
        );
    }

    /**
     * Logs the customer into the backdoor's customer request client and raises a request of type
     * "Get IT help" in the fixture's service desk, returning the issue key read from the raw
     * response map.
     */
    private String createTestIssueAsCustomer(String summary) {
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        customerRequestClient.as(customer.get().getUsername(), Option.some(customer.get().getPassword()));
        Map issueData = customerRequestClient.createRequest(
                testProject.get().getServiceDeskId().intValue(),
                Math.toIntExact(getRequestTypeByName(testProject.get(), "Get IT help").getId()),
                summary, Option.some("Testing purposes"), Maps.newHashMap()
        );

        return (String) issueData.get("issueKey");
    }

    /**
     * Returns the first request type whose name equals the given name exactly, and throws a
     * RuntimeException naming it when none matches.
     */
    private RequestTypeResponse getRequestTypeByName(final ProjectResponse projectResponse, final String name) {
        return projectResponse.getRequestTypeResponses().stream()
                .filter(requestType -> requestType.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("No request type by name %s", name)));
    }

    /**
     * Puts the Resolution field on the project screen first, so the field edit that follows can
     * set the resolution.
     */
    private void resolveIssue(String issueKey, String resolutionId) {
        addResolutionFieldToScreen();

        IssueFields issueFields = new IssueFields();
        issueFields.resolution(ResourceRef.withId(resolutionId));
        backdoor.issues().loginAs(projectAdmin.get().getUsername(), projectAdmin.get().getPassword())
                .setIssueFields(issueKey, issueFields);
    }

    private void addResolutionFieldToScreen() {
        // For project key "SD" this gives "JIRA Service Desk Screen for Project SD".
        String screenName = "JIRA Service Desk Screen for Project " + testProject.get().getProjectKey();
        backdoor.screens().addFieldToScreen(screenName, "Resolution");
    }
}
