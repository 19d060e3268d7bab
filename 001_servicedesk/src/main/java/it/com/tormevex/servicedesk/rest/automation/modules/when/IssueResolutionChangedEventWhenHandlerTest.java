/*
 * Integration tests that check the resolution-changed automation trigger tells a newly set
 * resolution apart from a changed one. Before each test, setUp builds a fresh project with admin,
 * agent and customer users under a random key, and switches the automation and backdoor clients to
 * the admin. Each test creates a customer request, registers the trigger under a unique action id
 * with setupWhenHandler, and sets the resolution with resolveIssue. It then polls for exactly one
 * rule message under that id and checks the issue id and the kind of change. Whether the trigger
 * is registered before or after the first resolution decides which change it sees.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.when;

import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.plugins.automation.testutils.rest.response.RuleMessageResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.google.common.collect.Maps;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

/**
 * Tagged with CanAffectOtherTests because every run adds projects and rules, and resolveIssue adds
 * a field to a project screen, on the shared instance.
 */
@Category(CanAffectOtherTests.class)
public class IssueResolutionChangedEventWhenHandlerTest extends AutomationRestTest {
    /**
     * Key in the rule message's values that holds the kind of resolution change; its value is
     * compared with FIELD_SET or FIELD_UPDATE.
     */
    private static final String RESOLUTIONCHANGE_KEY = "resolutionchange";
    private static final String RESOLUTION_FIXED = "1";
    private static final String RESOLUTION_WONT_FIX = "2";

    private final static UserWithRoles ADMIN = UserWithRoles.adminUser();
    private final static UserWithRoles AGENT = UserWithRoles.agentUser();
    private final static UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();

    /**
     * Expected values under RESOLUTIONCHANGE_KEY: SET when a request with no resolution gets one
     * (testSetResolution), UPDATE when an existing resolution is replaced (testUpdateResolution).
     */
    static private final String FIELD_SET = "SET";
    static private final String FIELD_UPDATE = "UPDATE";
    /**
     * Assigned fresh in setUp before each test and read by setupWhenHandler and resolveIssue, so
     * each test works only on its own project.
     */
    private ProjectResponse project;

    /**
     * Class-level rule that wraps every test in this class with a ServiceDeskDataRestoreRule for
     * SuperEmptyDataSet.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE));

    @Before
    public void setUp() {

        // A random ten-character key gives each test its own project, so rules and requests from
        // earlier tests on the same instance cannot interfere.
        final String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> projectUsers = Arrays.asList(ADMIN,AGENT,CUSTOMER_USER);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, projectUsers);

        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());

        project = setupResponse.project(projectKey);

        // From here on, both clients act as the admin for rule registration and result polling.
        getAutomationClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
        getBackdoorClient().as(ADMIN.getUsername(), Option.some(ADMIN.getPassword()));
    }

    @Test
    public void testSetResolution() throws JSONException, InterruptedException, MessagingException {
        // The action id is derived from the project id and is unique per call, so the later poll
        // only picks up messages from this test's handler.
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();

        // The request is raised by the customer and starts without a resolution, which is what
        // lets the later change count as SET.
        final CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(CUSTOMER_USER, customerRequestClient, project, "Get IT help", "My Fixed Issue", "My Issue Description");

        // set up a handler
        setupWhenHandler(whenActionId);

        // change resolution
        resolveIssue(issueData.getIssueKey(), RESOLUTION_FIXED);

        // Waits up to the default timeout for one message under this id; the size assertion below
        // then fails if none arrived or more than one did.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);

        MatcherAssert.assertThat("There must be a single rule message response", results.size(), CoreMatchers.is(1));
        Map<String, String> responseData = results.get(0).getAllValues();

        Assert.assertEquals("The response must contain the issueId", String.valueOf(issueData.getIssueId()), responseData.get("issueId"));
        // The handler existed before the only resolution change (empty to RESOLUTION_FIXED), so
        // the change must be reported as SET.
        Assert.assertEquals("A new resolution is set for the issue", FIELD_SET, responseData.get(RESOLUTIONCHANGE_KEY));
    }

    @Test
    public void testUpdateResolution() throws JSONException, InterruptedException, MessagingException {
        String whenActionId = getUniqueWhenActionId(project.getProjectId().toString());

        CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();

        final CustomerRequestDTO issueData = getCustomerRequestTestHelper().createRequest(CUSTOMER_USER, customerRequestClient, project, "Get IT help", "My Changed Resolution Issue", "My Issue Description");

        // change resolution
        resolveIssue(issueData.getIssueKey(), RESOLUTION_FIXED);

        // set up a handler
        setupWhenHandler(whenActionId);

        // change resolution
        resolveIssue(issueData.getIssueKey(), RESOLUTION_WONT_FIX);

        // The change to RESOLUTION_FIXED happened before the handler was registered, so only the
        // later change from RESOLUTION_FIXED to RESOLUTION_WONT_FIX should produce a message; a
        // count of one shows the earlier change was not picked up.
        List<RuleMessageResponse> results = getAutomationBackdoorClient().pollForResultsDefaultTimeout(whenActionId, 1);

        Assert.assertEquals("There is a single rule message response", 1L, results.size());
        Map<String, String> responseData = results.get(0).getAllValues();

        Assert.assertEquals("The response must contain the issueId", String.valueOf(issueData.getIssueId()), responseData.get("issueId"));
        // The issue already had a resolution, so replacing it must be reported as UPDATE, not SET.
        Assert.assertEquals("A new resolution is set for the issue", FIELD_UPDATE, responseData.get(RESOLUTIONCHANGE_KEY));
    }

    @Ignore
    public void testClearResolution() throws JSONException, InterruptedException, MessagingException {
    }


    /**
     * Registers a resolution changed when handler for the project, run as the agent.
     */
    private void setupWhenHandler(String handlerId) {

        // No extra settings are given to the handler; an empty map is passed to setupWhenTest.
        Map<String, String> values = Maps.newHashMap();

        // The rule is scoped to this test's project and runs as the agent, while the resolution
        // changes are made by the admin.
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(AGENT.getUsername());

        // The long string is the module key that selects the resolution-changed when handler.
        // handlerId becomes the action id that the tests poll under.
        getTestHelper().setupWhenTest(String.format("Resolution changed"), projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:issue-resolution-changed-automation-rule-when-handler",
                values,
                handlerId);
    }

    /**
     * resolve an issue
     * @param issueKey
     * @param resolutionId 1 = Fixed, 2 = Won't Fix
     */
    private void resolveIssue(String issueKey, String resolutionId) {

        // Make sure the Resolution field is on the screen for this project.
        String screen_name = project.getProjectKey() + ": JIRA Service Desk Screen";
        // The screen name is built from the project key so that it targets this test's project.
        // The call runs on every resolveIssue, so testUpdateResolution makes it twice.
        backdoor.screens().addFieldToScreen(screen_name, "Resolution");

        // Only the resolution is set on the update, whatever the id passed in; no other field is
        // sent.
        IssueFields resolutionToFixed = new IssueFields();
        resolutionToFixed.resolution(ResourceRef.withId(resolutionId));

        // The update goes through the issues backdoor logged in as the admin.
        backdoor.issues().loginAs(ADMIN.getUsername(), ADMIN.getPassword()).setIssueFields(issueKey, resolutionToFixed);
    }
}
