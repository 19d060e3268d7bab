/*
 * End-to-end browser test of Service Desk approvals, run as one test method whose private steps
 * share static state and must keep their order. Class setup loads the generated test data inside
 * data-restore and outgoing-mail rules. It then records the first project, the Approvers field and
 * an approvers map naming ronald and patricia. The steps approve a change request in the agent
 * view and then from an email link, and check the customer approvals filters. Finally they add an
 * approval to the incident workflow's Waiting for triage status and check that approval on a new
 * incident.
 */
package it.com.tormevex.servicedesk.webdriver.approvals;

import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.admin.workflow.ApprovalConfiguration;
import com.atlassian.servicedesk.admin.workflow.SDWorkflowDesignerPage;
import com.atlassian.servicedesk.admin.workflow.WorkflowStatusPanel;
import com.atlassian.servicedesk.approvals.PoApproval;
import com.atlassian.servicedesk.customer.approvals.ApprovalsPage;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.issue.SDIssuePage;
import com.atlassian.servicedesk.portal.RequestDetailsPage;
import com.atlassian.servicedesk.portal.features.PortalHeader;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.google.common.collect.Lists;

import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskWebDriverTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.OutgoingMailEnabledRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.springframework.test.util.AssertionErrors;

import static com.atlassian.fugue.Option.none;
import static org.junit.Assert.assertEquals;

public class ApprovalsTest extends BaseServiceDeskWebDriverTest
{

    /**
     * These static fields are set once in setup and read by every step.
     */
    private static ProjectResponse project;
    private static ApprovalsWebdriverTestSupport approvalsTestSupport;
    private static ApproverField approverCustomField;
    private static Map<String, Object> approvers;
    private static TestDataContext testDataContext = IntegrationTestSetupGenerator.aITILServiceDeskWithAdminAndPatriciaAndWaldoAndRonald();

    /**
     * Rules nest in order: the base class rule is outermost, then the data restore, then the mail
     * rule. The restored data is in place before the mail rule starts and until after it ends.
     */
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(baseServiceDeskWebDriverClassRule)
      .around(new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE))
      .around(new OutgoingMailEnabledRule(backdoor, mailSupport));

    @Rule
    public TestRule testRule = RuleChain.outerRule(baseServiceDeskWebDriverRule);

    @BeforeClass
    public static void setup()
    {
        // Old test data is removed first, because the data is then set up without another
        // clean-up.
        backdoor.testSetupBackdoor().cleanUpTestData();
        approvalsTestSupport = new ApprovalsWebdriverTestSupport(backdoor, mailSupport, product);
        IntegrationTestSetupResponse integrationTestSetupResponse = backdoor.testSetupBackdoor().setupTestDataWithoutCleaningUp(testDataContext.buildData());

        // Ronald gets HTML mail so the notification can be parsed for its approval link. The base
        // URL is set to the running instance so that the link points at it.
        backdoor.userProfile().changeUserNotificationType("ronald", "html");
        backdoor.applicationProperties().setString("jira.baseurl", product.getProductInstance().getBaseUrl());

        project = integrationTestSetupResponse.getProjectSetupResponses().get(0);

        // createFieldsMapWithApproversValue already fails the test if the Approvers field is
        // missing, ahead of the explicit check below.
        approvers = approvalsTestSupport.createFieldsMapWithApproversValue("ronald", "patricia");
        Option<ApproverField> approverFieldOpt = approvalsTestSupport.getApproversCustomField();
        AssertionErrors.assertTrue("Expected Approver custom field had to be created", approverFieldOpt.isDefined());

        approverCustomField = approverFieldOpt.get();

    }

    /**
     * Deletes the Approvers field after each test; with one test method, that happens once, after
     * all the steps.
     */
    @After
    public void teardown()
    {
        backdoor.customFields().deleteCustomField(approverCustomField.getCustomFieldId());
    }

    /**
     * The steps run in this order because each relies on earlier ones. The portal step gives the
     * second approval on the request the first step created. The filter step uses ronald's portal
     * session and that approval. The incident step needs the workflow and field setup before it.
     */
    @Test
    public void testApprovals()
    {
        approveChangeWithJiraIssue();
        approveChangeWithPortalRequest();
        filterApprovals();
        setupWorkflowConfiguration();
        approveIncidentWithJiraIssue();
    }

    /**
     * Admin, with no password given, creates a change request naming ronald and patricia as
     * approvers, and patricia then views it.
     */
    private void approveChangeWithJiraIssue()
    {
        String issueKey = approvalsTestSupport.createRequestWithApprovers("admin", none(), project,
          "Can you please upgrade to latest SD", "Upgrade or change a server", approvers).getIssueKey();

        SDIssuePage issuePage = login("patricia", "patricia", SDIssuePage.class, issueKey);

        assertEquals("Expected 1 active approval", issuePage.getApprovals().size(), 1L);
        assertEquals("AWAITING APPROVAL", issuePage.getStatus());

        assertEquals("Need 2 approval", "2 approvals needed", issuePage.getApprovals().get(0).getDecision().get());
        AssertionErrors.assertTrue("Expected patricia and ronald to be pending approval",
          issuePage.getApprovals().get(0).getPendingApprovers().containsAll(Lists.newArrayList("patricia", "ronald")));

        // One of two approvals leaves the status unchanged and lowers the needed count from 2 to
        // 1.
        issuePage.approve();
        assertEquals("AWAITING APPROVAL", issuePage.getStatus());

        assertEquals("Need 1 approval", "1 approval needed", issuePage.getApprovals().get(0).getDecision().get());
        assertEquals(Lists.newArrayList("patricia"), issuePage.getApprovals().get(0).getApprovedApprovers());
    }

    /**
     * Ronald gives the second approval from the portal page reached through his notification
     * email. Nothing is asserted here; the next step checks the outcome.
     */
    private void approveChangeWithPortalRequest()
    {
        RequestDetailsPage requestDetailsPage = approvalsTestSupport.followNotificationLinkToPortalAsRonald();
        requestDetailsPage.approve();
    }

    private void filterApprovals()
    {
        // Create another requests for change, not to be approved
        approvalsTestSupport.createRequestWithApprovers("admin", none(), project,
          "Can you please approve whatever I want?", "Upgrade or change a server", approvers);
        // The page is reloaded so the header reflects the request just created.
        product.getTester().getDriver().navigate().refresh();

        PortalHeader portalHeader = product.getPageBinder().bind(PortalHeader.class);
        // Only the new request is pending for ronald, because the first one already has both
        // approvals.
        assertEquals(1L, portalHeader.getPendingApprovalCount());
        ApprovalsPage approvalsPage = portalHeader.followApprovalsLink();

        assertEquals(Lists.newArrayList("Can you please approve whatever I want?"), approvalsPage.getRequestList().getRequestSummaries());
        // History lists both requests, newest first as asserted; switching back to pending shows
        // only the new one.
        approvalsPage.openApprovalStatusDropdown().selectHistory();

        assertEquals(Lists.newArrayList("Can you please approve whatever I want?",
          "Can you please upgrade to latest SD"), approvalsPage.getRequestList().getRequestSummaries());

        approvalsPage.openApprovalStatusDropdown().selectPending();
        assertEquals(Lists.newArrayList("Can you please approve whatever I want?"), approvalsPage.getRequestList().getRequestSummaries());
    }

    /**
     * Makes a draft of the project's incident workflow and turns on approval for the Waiting for
     * triage status, using the Approvers field. It then publishes without a backup and adds the
     * field to the project and its first screen.
     */
    private void setupWorkflowConfiguration()
    {
        String incidentWorkflow = approvalsTestSupport.getIncidentWorkflow(project);
        backdoor.workflow().createDraftOfWorkflow(incidentWorkflow);

        SDWorkflowDesignerPage workflowDesigner = login("admin", "admin",
          SDWorkflowDesignerPage.class, incidentWorkflow, true);
        WorkflowStatusPanel statusPanel = workflowDesigner.configureStatus("Waiting for triage");
        // Approval must start inactive, so the later active check proves that the configuration
        // took effect.
        Assert.assertFalse("Expected approval to be inactive", statusPanel.isApprovalActive());

        statusPanel.configureApproval(ApprovalConfiguration.builder()
          .fieldId(approverCustomField.getCustomFieldId())
          .approvedTransition("Resolve this issue")
          .declinedTransition("Respond to support")
          .build());
        AssertionErrors.assertTrue("Expected approval to be active", statusPanel.isApprovalActive());

        workflowDesigner.openPublishDialog().disableBackup().submitAndGotoViewWorkflow();
        approvalsTestSupport.addApproversCFToProject(project, approverCustomField);
    }

    /**
     * Admin creates an incident request, then approvers and participants are set by an issue
     * update, and patricia approves. The status stays Waiting for triage with one of two approvals
     * left.
     */
    private void approveIncidentWithJiraIssue()
    {
        String issueKey = approvalsTestSupport.createRequest(project, "I can't access to JDOG", "Get IT help");
        approvalsTestSupport.addApproversToRequest(approverCustomField, issueKey, Lists.newArrayList("patricia", "ronald"));

        SDIssuePage issuePage = login("patricia", "patricia", SDIssuePage.class, issueKey);

        assertEquals("Expected 1 active approval", issuePage.getApprovals().size(), 1L);
        assertEquals("WAITING FOR TRIAGE", issuePage.getStatus());

        assertEquals("Need 1 approval", "2 approvals needed", issuePage.getApprovals().get(0).getDecision().get());
        AssertionErrors.assertTrue("Expected patricia and ronald to be pending approval",
          issuePage.getApprovals().get(0).getPendingApprovers().containsAll(Lists.newArrayList("patricia", "ronald")));

        issuePage.approve();
        assertEquals("WAITING FOR TRIAGE", issuePage.getStatus());

        assertEquals("Need 1 approval", "1 approval needed", issuePage.getApprovals().get(0).getDecision().get());
        assertEquals(Lists.newArrayList("patricia"), issuePage.getApprovals().get(0).getApprovedApprovers());
    }

}
