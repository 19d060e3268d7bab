/*
 * WebDriver tests for service desk approvals on an ITIL project with an admin, an agent who is
 * also a project admin, and a customer who acts as approver. The class rule chain enables outgoing
 * mail and applies a feature flag rule around the base rule. Once per class, setup builds the
 * shared helper, enables a portal dark feature, allows unassigned issues and sets the base URL to
 * the running instance; tearDown puts back the unassigned setting only if it was off before.
 * Before each test, the Approvers field is looked up and stored. Tests raise requests with
 * approvers and then approve them in the agent issue view or the customer portal, filter the
 * approvals list, or attach an approval step to the "Waiting for support" status from either
 * workflow editor.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static org.hamcrest.Matchers.any;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;

import com.google.common.collect.ImmutableSet;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.admin.workflow.ApprovalConfiguration;
import com.atlassian.servicedesk.admin.workflow.IssueTypeWorkflowPage;
import com.atlassian.servicedesk.admin.workflow.SDWorkflowDesignerPage;
import com.atlassian.servicedesk.admin.workflow.WorkflowStatusPanel;
import com.atlassian.servicedesk.approvals.PoApproval;
import com.atlassian.servicedesk.customer.approvals.ApprovalsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.pageobjects.customer.CustomerSharedPortalPage;
import com.atlassian.servicedesk.portal.RequestDetailsPageScala;
import com.atlassian.servicedesk.portal.features.PortalHeader;
import com.atlassian.servicedesk.portal.features.RequestsNavDropdown;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class ApprovalsTest extends BaseServiceDeskWebDriverTest {
    /**
     * Static so that the BeforeClass method can build it once; every test then uses the same
     * helper.
     */
    private static ApprovalsWebdriverTestSupport approvalsTestSupport;
    /**
     * Static but reassigned by init before every test, so each test sees the field as it currently
     * is on the server.
     */
    private static ApproverField approverCustomField;

    /**
     * The base class rule is outermost, so it is set up first and torn down last. The mail rule
     * and the feature flag rule, which passes the custom email notification cut-over flag, run
     * inside it.
     */
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(baseServiceDeskWebDriverClassRule)
            .around(new OutgoingMailEnabledRule(mailSupport))
            .around(new FeatureFlagRule(backdoor.getTestkit(), Collections.emptySet(), ImmutableSet.of(SDIntegrationTestFeatureFlags.CUSTOM_EMAIL_NOTIFICATIONS_CUT_OVER())));

    /**
     * The base per-test rule, applied around every test method.
     */
    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @Fixture
    private final UserFixture adminFixture = UserFixture.createUser().build();

    @Fixture
    private final UserFixture projectAdminFixture = UserFixture.createUser().build();

    @Fixture
    private final UserFixture approverFixture = UserFixture.createUser().build();

    /**
     * The project comes from the ITIL template. The approver has only the customer role, the
     * project admin is both admin and agent, and the admin is also a Jira admin. Tests look up
     * request types such as "Upgrade or change a server" and "Get IT help" by name, and the lookup
     * throws if a name is absent.
     */
    @Fixture
    private final SDProjectFixture testProject = SDProjectFixture.createProject(adminFixture)
            .withTemplate(SDTemplateType.ITIL)
            .withUser(adminFixture, UserRole.JIRA_ADMIN)
            .withUser(projectAdminFixture, UserRole.ADMIN, UserRole.AGENT)
            .withUser(approverFixture, UserRole.CUSTOMER)
            .build();

    /**
     * A static initializer runs when the class loads, before the BeforeClass method allows
     * unassigned issues, so this captures the setting as it was before the tests.
     */
    private static final boolean unassignedIsNotAllowed = !backdoor.applicationProperties().getOption("jira.option.allowunassigned");

    private final ProjectResponse project = testProject.get();

    private final UserResponse admin = adminFixture.get();

    private final UserResponse projectAdmin = projectAdminFixture.get();

    private final UserResponse approver = approverFixture.get();

    /**
     * Must run before any test, because every test reads approvalsTestSupport.
     */
    @BeforeClass
    public static void setup() {
        approvalsTestSupport = new ApprovalsWebdriverTestSupport(backdoor, mailSupport, product);
        backdoor.darkFeatures().enableForSite("sd.customerFixture.portal.transitions.config.enabled");
        backdoor.generalConfiguration().allowUnassignedIssues();

        // Points jira.baseurl at the instance under test.
        backdoor.applicationProperties().setString("jira.baseurl", product.getProductInstance().getBaseUrl());
    }

    @AfterClass
    public static void tearDown() {
        // Puts back the disallowed state only when it was disallowed before; if unassigned issues
        // were already allowed, nothing is changed.
        if (unassignedIsNotAllowed) {
            backdoor.generalConfiguration().disallowUnassignedIssues();
        }
    }

    /**
     * Each test depends on the Approvers field existing, so its absence fails the test here.
     */
    @Before
    public void init() {
        Option<ApproverField> approverFieldOpt = approvalsTestSupport.getApproversCustomField();
        assertThat("Expected Approver custom field had to be created", approverFieldOpt, isSome(any(ApproverField.class)));
        approverCustomField = approverFieldOpt.get();
    }

    /**
     * Creates a change request with two approvers and approves it as the project admin in the
     * issue view. The approval needs both users, so after one approval the status stays AWAITING
     * APPROVAL and the count drops from 2 to 1 approvals needed.
     */
    @Test
    public void approve_change_with_jira_issue() {
        Map<String, Object> approvers = approvalsTestSupport.createFieldsMapWithApproversValue(approver.getUsername(),
                projectAdmin.getUsername());

        String issueKey = approvalsTestSupport.createRequestWithApprovers(admin.getUsername(),
                admin.getPassword(),
                project,
                "Can you please upgrade to latest SD",
                "Upgrade or change a server",
                approvers)
                .getIssueKey();

        //Project Admin sees two approval needed (it.projectAdmin and it.approver), and we approve from the browser
        SDIssuePage issuePage = login(projectAdmin.getUsername(), projectAdmin.getPassword(), SDIssuePage.class, issueKey);

        // A single approval record covers both approvers, so hasSize(1) rather than 2.
        assertThat("Expected 1 active approval", issuePage.getApprovals(), hasSize(1));
        assertThat(issuePage.getStatus(), is("AWAITING APPROVAL"));
        assertThat("Need 2 approval", issuePage.getApprovals().get(0).getDecision().get(), is("2 approvals needed"));
        assertThat("Expected projectAdmin and approver to be pending approval", issuePage.getApprovals().get(0).getPendingApprovers(), containsInAnyOrder(projectAdmin.getUsername(), approver.getUsername()));

        // Approves as the logged-in user, the project admin, which is why only that user is then
        // listed as approved.
        issuePage.approve();

        assertThat(issuePage.getStatus(), is("AWAITING APPROVAL"));
        assertThat("Need 1 approval", issuePage.getApprovals().get(0).getDecision().get(), is("1 approval needed"));
        assertThat(issuePage.getApprovals().get(0).getApprovedApprovers(), contains(projectAdmin.getUsername()));

    }

    @Test
    public void approve_change_with_portal_request() {
        // Sets the approver's notifications to HTML, so the approval mail has HTML content for the
        // helper to parse.
        backdoor.userProfile().changeUserNotificationType(approver.getUsername(), "html");
        Map<String, Object> approvers = approvalsTestSupport.createFieldsMapWithApproversValue(approver.getUsername());

        approvalsTestSupport.createRequestWithApprovers(admin.getUsername(),
                admin.getPassword(),
                project,
                "Can you please upgrade to latest SD",
                "Upgrade or change a server",
                approvers);

        //Follow the notification link to go to the issue in the portal, as the approver.
        RequestDetailsPageScala requestDetailsPageScala = approvalsTestSupport.followNotificationLinkToPortal(approver);

        // The approval-created activity should already be on the request page before any decision
        // is made.
        assertThat("check for approval created activity on request page", requestDetailsPageScala.getApprovalCreatedActivities(), not(empty()));

        //Click the approve link to approve the request
        requestDetailsPageScala.approve();

        assertThat("check for approver decision activity on request page", requestDetailsPageScala.getApproverDecisionActivities(), not(empty()));
    }

    /**
     * The approver approves the first request and then gets a second request with the same
     * approvers. The pending view should list only the second request, the history view should
     * list both, and switching back to pending should list only the second again.
     */
    @Test
    public void filter_approvals() {
        Map<String, Object> approvers = approvalsTestSupport.createFieldsMapWithApproversValue(approver.getUsername(),
                projectAdmin.getUsername());

        String issueKey = approvalsTestSupport.createRequestWithApprovers(admin.getUsername(),
                admin.getPassword(),
                project,
                "Can you please upgrade to latest SD",
                "Upgrade or change a server",
                approvers)
                .getIssueKey();

        // The portal id, turned into a string, and the issue key together choose the request
        // details page that is opened for the approver.
        RequestDetailsPageScala requestDetailsPageScala = login(approver.getUsername(),
                approver.getPassword(),
                RequestDetailsPageScala.class,
                String.valueOf(project.getPortalId()),
                issueKey);

        requestDetailsPageScala.approve();

        approvalsTestSupport.createRequestWithApprovers(admin.getUsername(),
                admin.getPassword(),
                project,
                "Can you please approve whatever I want?",
                "Upgrade or change a server",
                approvers);

        // Logs in on the shared portal page so that the portal header, with its requests menu, can
        // be bound.
        login(approver.getUsername(), approver.getPassword(), CustomerSharedPortalPage.class);
        RequestsNavDropdown requestsNav = ((PortalHeader) product
                .getPageBinder()
                .bind(PortalHeader.class))
                .getRequestsNavDropDown();

        requestsNav.open();

        // Only the second request is still pending for this user, because the first one was
        // approved above.
        Assert.assertThat(requestsNav.getPendingApprovalsCount(), is(1));

        ApprovalsPage approvalsPage = requestsNav.followApprovalsLink();

        Assert.assertThat(approvalsPage.getRequestList().getRequestSummaries(), contains("Can you please approve whatever I want?"));

        // History includes the request that was already decided, so both summaries appear, in any
        // order.
        approvalsPage.openApprovalStatusDropdown().selectHistory();

        Assert.assertThat(approvalsPage.getRequestList().getRequestSummaries(),
                containsInAnyOrder("Can you please approve whatever I want?", "Can you please upgrade to latest SD"));

        approvalsPage.openApprovalStatusDropdown().selectPending();

        Assert.assertThat(approvalsPage.getRequestList().getRequestSummaries(), contains("Can you please approve whatever I want?"));
    }

    /**
     * The admin creates a workflow draft through the backdoor, opens it in the workflow designer
     * and attaches an approval on the Approvers field to "Waiting for support". The approval is
     * set to move the issue on with "Resolve this issue" when approved and "Respond to customer"
     * when declined, and is checked as inactive before and active after. The draft is then
     * published without a backup.
     */
    @Test
    public void setup_workflow_configuration_as_jira_admin() {
        String incidentWorkflow = approvalsTestSupport.getIncidentWorkflow(project);
        // The draft is created through the backdoor before the browser opens the workflow.
        backdoor.workflow().createDraftOfWorkflow(incidentWorkflow);

        //go to the IT Support Workflow for this project and add a approval to the "Waiting for support" status
        SDWorkflowDesignerPage workflowDesigner = login(admin.getUsername(),
                admin.getPassword(),
                SDWorkflowDesignerPage.class,
                incidentWorkflow,
                true);

        WorkflowStatusPanel statusPanel = workflowDesigner.configureStatus("Waiting for support");

        assertThat("Expected approval to be inactive", statusPanel.isApprovalActive(), is(false));

        statusPanel.configureApproval(ApprovalConfiguration.builder().fieldId(approverCustomField.getCustomFieldId())
                .approvedTransition("Resolve this issue")
                .declinedTransition("Respond to customer").build());

        assertThat("Expected approval to be active", statusPanel.isApprovalActive(), is(true));

        //publish as jira admin
        workflowDesigner.openPublishDialog().disableBackup().submitAndGotoViewWorkflow();
    }

    /**
     * Does the same approval configuration as a project admin, through the issue type workflow
     * page for the project's first issue type, and publishes from that page.
     */
    @Test
    public void setup_workflow_configuration_as_project_admin() {
        String issueTypeId = project.getIssueTypeResponses().get(0).getId();

        String incidentWorkflow = approvalsTestSupport.getIncidentWorkflow(project);
        backdoor.workflow().createDraftOfWorkflow(incidentWorkflow);

        //go to the IT Support Workflow for this project and add a approval to the "Waiting for support" status
        IssueTypeWorkflowPage issueTypeWorkflow = login(projectAdmin.getUsername(),
                projectAdmin.getPassword(),
                IssueTypeWorkflowPage.class,
                project.getPortalKey(),
                issueTypeId,
                incidentWorkflow,
                true);

        // On this page the status label is matched in upper case, unlike the designer, which uses
        // "Waiting for support".
        WorkflowStatusPanel statusPanel = issueTypeWorkflow.configureStatus("WAITING FOR SUPPORT");

        assertThat("Expected approval to be inactive", statusPanel.isApprovalActive(), is(false));

        statusPanel.configureApproval(ApprovalConfiguration.builder().fieldId(approverCustomField.getCustomFieldId())
                .approvedTransition("Resolve this issue")
                .declinedTransition("Respond to customer").build());

        assertThat("Expected approval to be active", statusPanel.isApprovalActive(), is(true));

        //publish as project admin
        issueTypeWorkflow.publish();
    }

    /**
     * Publishes the "Waiting for support" approval as in the admin configuration test, then raises
     * a "Get IT help" request with no approvers and adds two approvers afterwards with an issue
     * update. The issue should stay in WAITING FOR SUPPORT, first with 2 approvals needed and then
     * with 1 after the project admin approves.
     */
    @Test
    public void approve_incident_with_jira_issue() {
        String incidentWorkflow = approvalsTestSupport.getIncidentWorkflow(project);
        backdoor.workflow().createDraftOfWorkflow(incidentWorkflow);

        //go to the IT Support Workflow for this project and add a approval to the "Waiting for support" status
        SDWorkflowDesignerPage workflowDesigner = login(admin.getUsername(),
                admin.getPassword(),
                SDWorkflowDesignerPage.class,
                incidentWorkflow,
                true);

        WorkflowStatusPanel statusPanel = workflowDesigner.configureStatus("Waiting for support");

        assertThat("Expected approval to be inactive", statusPanel.isApprovalActive(), is(false));

        statusPanel.configureApproval(ApprovalConfiguration.builder().fieldId(approverCustomField.getCustomFieldId())
                .approvedTransition("Resolve this issue")
                .declinedTransition("Respond to customer").build());

        assertThat("Expected approval to be active", statusPanel.isApprovalActive(), is(true));

        //publish as jira admin
        workflowDesigner.openPublishDialog().disableBackup().submitAndGotoViewWorkflow();

        // Adds the Approvers field to the project and its first screen after publishing and before
        // the request is raised.
        approvalsTestSupport.addApproversCFToProject(project, approverCustomField);

        String issueKey = approvalsTestSupport.createRequest(admin.getUsername(),
                admin.getPassword(),
                project,
                "I can't access to JDOG",
                "Get IT help")
                .getIssueKey();

        // This update also adds both users to Request participants, because the helper writes the
        // same list into both fields.
        approvalsTestSupport.addApproversToRequest(approverCustomField, issueKey, Arrays.asList(projectAdmin.getUsername(),
                approver.getUsername()));

        //Project Admin sees two approval needed (it.projectAdmin and it.approver), and we approve from the browser
        SDIssuePage issuePage = login(projectAdmin.getUsername(), projectAdmin.getPassword(), SDIssuePage.class, issueKey);

        assertThat("Expected 1 active approval", issuePage.getApprovals(), hasSize(1));
        assertThat("Should be an approval in pending status", issuePage.getStatus(), is("WAITING FOR SUPPORT"));
        assertThat("Need 1 approval", issuePage.getApprovals().get(0).getDecision().get(), is("2 approvals needed"));
        assertThat("Expected projectAdmin and approver to be pending approval", issuePage.getApprovals().get(0).getPendingApprovers(), containsInAnyOrder(projectAdmin.getUsername(), approver.getUsername()));

        issuePage.approve();

        // The second approver has not decided yet, so the status must not have changed.
        assertThat("Still need one more approver so should still be pending", issuePage.getStatus(), is("WAITING FOR SUPPORT"));
        assertThat("Need 1 approval", issuePage.getApprovals().get(0).getDecision().get(), is("1 approval needed"));
        assertThat(issuePage.getApprovals().get(0).getApprovedApprovers(), contains(projectAdmin.getUsername()));
    }
}
