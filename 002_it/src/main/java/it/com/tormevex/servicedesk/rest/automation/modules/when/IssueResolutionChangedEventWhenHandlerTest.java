/*
 * Integration tests checking that an automation rule built on the issue-resolution-changed when
 * handler fires when an issue's resolution is edited, and that it reports whether the resolution
 * was newly set or replaced. Class rules restore an empty data set and turn on a feature flag.
 * Before each test, a new project is created with admin, agent and customer users. Each test then
 * raises a customer request, registers the handler under a unique action id, and sets the
 * resolution through the backdoor. Rule messages stored under that action id are read back, and
 * the first one is checked for the issue id and the change kind. Order matters: only resolution
 * edits made after the handler is registered are expected in the results.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

public class IssueResolutionChangedEventWhenHandlerTest extends AutomationRestTest
{
    /**
     * Key in a rule message's data map whose value is the change kind, compared against FIELD_SET
     * or FIELD_UPDATE.
     */
    private static final String RESOLUTIONCHANGE_KEY = "resolutionchange";
    /**
     * Resolution ids sent through ResourceRef.withId; the two differ so that a second edit
     * replaces the resolution instead of repeating it.
     */
    private static final String RESOLUTION_FIXED = "1";
    private static final String RESOLUTION_WONT_FIX = "2";

    private static final UserWithRoles ADMIN = UserWithRoles.adminUser();
    private static final UserWithRoles AGENT = UserWithRoles.agentUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();

    /**
     * Expected change kinds: SET when the issue had no resolution before the edit, UPDATE when an
     * existing resolution was replaced.
     */
    private static final String FIELD_SET = "SET";
    private static final String FIELD_UPDATE = "UPDATE";

    /**
     * Replaced in setUp before every test, so each test works on its own project.
     */
    private ProjectResponse project;

    /**
     * RuleChain runs the outer data restore first, and only then enables the feature flag on the
     * restored instance.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
            .around(new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS())));

    @Before
    public void setUp()
    {
        // A random 10-character key gives each test a distinct project and screen name.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> projectUsers = Arrays.asList(ADMIN, AGENT, CUSTOMER_USER);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectUsers);

        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        // The project is looked up in the setup response by the same key passed to baseTestSetup.
        project = setupResponse.project(projectKey);

        // Both clients act as the admin for the later rule setup and result calls.
        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
    }

    @Test
    public void testSetResolution() throws JSONException, InterruptedException, MessagingException
    {
        // The same id is used to register the handler and to fetch its results, tying the messages
        // to this test.
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(CUSTOMER_USER, customerRequestClient, project,
                "Get IT help", "My Fixed Issue", "My Issue Description");
        // Registered after the request is created, so only the resolution edit below can produce a
        // message.
        setupWhenHandler(whenActionId);

        resolveIssue((String) issueData.get("issueKey"), RESOLUTION_FIXED);

        // Confirms the rule fired once before the results are read, so results.get(0) below has an
        // element.
        boolean ruleTriggered = isWhenTriggeredAndContainsIssueKey(whenActionId, 1);
        Assert.assertTrue("There must be a single rule message response", ruleTriggered);

        List<RuleMessageResponse> results = getAutomationBackdoorClient().getResults(whenActionId);

        Map<String, Object> responseData = results.get(0).getData();

        Assert.assertEquals("The response must contain the issueId", issueData.get("issueId"),
                responseData.get("issueId").toString());
        // Expects SET because the issue had no resolution before this first edit.
        Assert.assertEquals("A new resolution is set for the issue", FIELD_SET,
                responseData.get(RESOLUTIONCHANGE_KEY));
    }

    @Test
    public void testUpdateResolution() throws JSONException, InterruptedException, MessagingException
    {
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());
        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
        Map<String, Object> issueData = getCustomerRequestTestHelper().createRequest(CUSTOMER_USER, customerRequestClient, project,
                "Get IT help", "My Changed Resolution Issue", "My Issue Description");
        // This first resolution is set before the handler exists, so it should not produce a
        // message; only the FIXED to WONT_FIX edit is expected, and it is reported as UPDATE.
        resolveIssue((String) issueData.get("issueKey"), RESOLUTION_FIXED);
        setupWhenHandler(whenActionId);

        resolveIssue((String) issueData.get("issueKey"), RESOLUTION_WONT_FIX);

        // Waits up to the default timeout for one result; the size is then asserted explicitly.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);

        Assert.assertEquals("There is a single rule message response", 1L, results.size());
        Map<String, Object> responseData = results.get(0).getData();

        Assert.assertEquals("The response must contain the issueId", issueData.get("issueId"),
                responseData.get("issueId").toString());
        Assert.assertEquals("A new resolution is set for the issue", FIELD_UPDATE,
                responseData.get(RESOLUTIONCHANGE_KEY));
    }

    @Ignore
    public void testClearResolution() throws JSONException, InterruptedException, MessagingException
    {
    }

    /**
     * Configures the handler with empty options, limited to this test's project and run as the
     * agent.
     */
    private void setupWhenHandler(String whenActionId)
    {
        Map<String, String> whenData = Maps.newHashMap();

        ProjectContextRequest projectContext = getTestHelper()
                .getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper()
                .getRunAsSpecificUserContextRequest(AGENT.getUsername());

        getTestHelper().setupWhenTest(String.format("Resolution changed"),
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-automation-rule-when-handler",
                whenData, whenActionId);
    }

    private void resolveIssue(String issueKey, String resolutionId)
    {
        // The Resolution field is added to the project's screen on every call so the field edit
        // below can target it.
        final String screen_name = "JIRA Service Desk Screen for Project " + project.getProjectKey();
        backdoor.screens().addFieldToScreen(screen_name, "Resolution");
        IssueFields issueFields = new IssueFields();
        issueFields.resolution(ResourceRef.withId(resolutionId));
        // The edit is made as the admin, independently of the clients logged in during setUp.
        backdoor.issues().loginAs(ADMIN.getUsername(), ADMIN.getPassword()).setIssueFields(issueKey, issueFields);
    }
}
