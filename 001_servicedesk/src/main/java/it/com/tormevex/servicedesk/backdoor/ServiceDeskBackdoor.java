/*
 * Gathers dozens of REST test clients for Service Desk functional tests behind one object that
 * extends the Jira Backdoor. The constructor passes the single JIRAEnvironmentData it receives
 * first to the Backdoor parent and then to each client constructor. Each client is built exactly
 * once and kept in a final field, and each client constructor receives only that environment,
 * never another client. A test reaches a client through its getter; every getter returns the
 * stored instance, except issueClient(), which builds a new IssueClient on each call.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.testkit.client.IndexingControl;
import com.atlassian.jira.testkit.client.restclient.CommentClient;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.jira.webtests.ztests.indexing.ReindexIssueClient;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.OrganizationSetupBackdoorClient;
import com.atlassian.servicedesk.test.client.TestSetupBackdoorClient;
import com.atlassian.servicedesk.webtest.client.AgentsManageHelpCenterAnnouncementResourceClient;
import com.atlassian.servicedesk.webtest.client.AgentsManagePortalAnnouncementResourceClient;
import com.atlassian.servicedesk.webtest.client.AsyncUpgradeTaskClient;
import com.atlassian.servicedesk.webtest.client.CustomerModelClientImpl;
import com.atlassian.servicedesk.webtest.client.ParticipantSettingsClient;
import com.atlassian.servicedesk.webtest.client.ProjectCreationClient;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.servicedesk.webtest.client.SLAIssueClient;
import com.atlassian.servicedesk.webtest.client.sla.GoalClient;
import com.atlassian.servicedesk.webtest.client.sla.TimeMetricDefinitionClient;
import com.atlassian.servicedesk.webtest.client.sla.agent.ServiceDeskAgentSlaClient;
import com.atlassian.servicedesk.webtest.client.sla.consistency.SlaConsistencyTaskClient;

import it.com.tormevex.servicedesk.client.CustomerChannelsClient;
import it.com.tormevex.servicedesk.client.CustomerPortalShimClient;
import it.com.tormevex.servicedesk.client.admin.GlobalEmailRequestsSettingsClient;
import it.com.tormevex.servicedesk.client.admin.QueueSettingsClient;
import it.com.tormevex.servicedesk.client.analytics.AtlassianAnalyticsClient;
import it.com.tormevex.servicedesk.client.approvals.ApprovalsClient;
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient;
import it.com.tormevex.servicedesk.client.customer.CustomerInviteClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationProjectResourceClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationResourceClient;
import it.com.tormevex.servicedesk.client.organization.CustomerOrganizationSettingClient;
import it.com.tormevex.servicedesk.client.organization.OrganizationPageClient;
import it.com.tormevex.servicedesk.client.organization.ShareParticipantsResourceClient;
import it.com.tormevex.servicedesk.client.outsider.ProjectShareParticipantResourceClient;
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.CustomerPortalTransitionClient;
import it.com.tormevex.servicedesk.client.requesttransitions.WorkflowTransitionConfigurationClient;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowRequestTypeClient;

import javax.inject.Inject;

/**
 * Each functional test can create an instance of this class to have access to client methods for Service Desk specific
 * REST APIs.
 */
public class ServiceDeskBackdoor extends Backdoor {
    /**
     * The one environment shared by the parent Backdoor and every client below. The constructor
     * keeps it so that env() can hand it out and so that issueClient() can build fresh clients
     * from it after construction.
     */
    protected final JIRAEnvironmentData env;
    /**
     * Each field from here to the end of the list holds one client built once in the constructor
     * and never replaced. Because the fields are final, Java requires each to be assigned exactly
     * once in the constructor. A new client therefore needs a field here, an assignment there, and
     * usually a matching getter below. Otherwise the class either fails to compile or holds a
     * client that no test can reach.
     */
    protected final AsyncUpgradeTaskClient asyncUpgradeTaskClient;
    /**
     * IndexingControl comes from the Jira testkit client library and ReindexIssueClient from the
     * Jira web-test indexing helpers. Both are built from the same environment as the Service Desk
     * clients, so their requests go to the same instance under test.
     */
    protected final IndexingControl indexingControl;
    protected final ReindexIssueClient reindexIssueClient;
    protected final MailBackdoorClient mailBackdoorClient;
    protected final SignupBackdoorClient signupBackdoorClient;
    protected final KbBackdoorClient kbBackdoorClient;
    protected final HealthBackdoorClient healthClient;
    protected final JiraLogBackdoorClient jiraLogClient;
    protected final PortalDetailsBackdoorClient portalDetailsClient;
    protected final IssuePropertyBackdoorClient issuePropertyBackdoorClient;
    /**
     * Two separate email clients of different types, IncomingEmailBackdoorClientScala and
     * IncomingEmailBackDoorClient, each built independently from env. Their getters differ only by
     * the Scala suffix, so pick the one whose type has the methods a test needs.
     */
    protected final IncomingEmailBackdoorClientScala incomingEmailBackdoorClientScala;
    protected final IncomingEmailBackDoorClient incomingEmailBackdoorClient;
    protected final PluginSettingBackdoorClient pluginSettingsBackdoorClient;
    protected final VpOriginBackdoorClient vpOriginBackdoorClient;
    protected final SlaThresholdEventsBackdoorClient slaThresholdEventsListeningClient;
    protected final ApplicationLicenseBackdoorClient applicationLicenseBackdoorClient;
    protected final WebResourceBackdoorClient webResourceBackdoorClient;
    /**
     * Typed as ServiceDeskBackdoorClient but named sdBackdoorClient. Its getter uses the short
     * name too.
     */
    protected final ServiceDeskBackdoorClient sdBackdoorClient;
    protected final RequestFeedbackBackdoorClient requestFeedbackBackdoorClient;
    protected final PermissionSchemesBackdoorClient permissionSchemesBackdoorClient;
    /**
     * Comes from the servicedesk.test.client library rather than this package. The field and its
     * getter are both named testSetupBackdoor, without the Client suffix that most other members
     * carry.
     */
    protected final TestSetupBackdoorClient testSetupBackdoor;
    protected final CustomerChannelsClient customerChannelsClient;
    protected final WorkflowRequestTypeClient workflowRequestTypeClient;
    protected final ApprovalsClient approvalsClient;
    protected final ApprovalBackdoorClient approvalBackdoorClient;
    protected final ReportBackdoorClient reportClient;
    protected final OnboardingPropertiesBackdoorClient onboardingPropertiesBackdoorClient;
    protected final SystemIconsReloadBackdoorClient systemIconsReloadBackdoorClient;
    protected final RequestSecuritySettingsBackdoorClient requestSecuritySettingsBackdoorClient;
    protected final PortalRequestBackdoorClient portalRequestBackdoorClient;
    /**
     * Declared with the concrete type CustomerModelClientImpl, and the getter returns that same
     * concrete type to callers.
     */
    protected final CustomerModelClientImpl customerModelClient;
    protected final ServiceDeskGlobalPropertiesBackdoorClient sdGlobalPropertiesBackdoor;
    protected final NotificationSubscriptionClient requestNotificationClient;
    /**
     * Despite its name, this field holds a WorkflowTransitionConfigurationBackdoorClient. It is
     * not the CustomerPortalTransitionClient, which lives in customerPortalTransitionClient
     * further down. A separate workflowTransitionConfigurationClient also exists, so three
     * transition-related clients sit side by side.
     */
    protected final WorkflowTransitionConfigurationBackdoorClient customerPortalTransitionBackdoorClient;
    protected final LicenseServiceBackdoorClient licenseServiceBackdoorClient;
    protected final AbpBackDoorClient abpBackdoorClient;
    /**
     * TransitionsClient and CommentClient come from the Jira testkit REST client package, the same
     * package as IssueClient. IssueClient is not stored as a field; issueClient() creates it on
     * demand instead.
     */
    protected final TransitionsClient transitionsClient;
    protected final AttachmentClient attachmentClient;
    protected final CustomerPortalShimClient customerPortalShimClient;
    protected final NotificationsBackdoorClient notificationsBackdoorClient;
    protected final LingoBackdoorClient lingoBackdoorClient;
    protected final CommentClient commentClient;
    protected final AppLinksBackdoorClient appLinksClient;
    protected final OrganizationSetupBackdoorClient organizationSetupClient;
    protected final ShareParticipantsResourceClient shareParticipantsClient;
    protected final ParticipantSettingsClient participantSettingsClient;
    protected final AgentsManageHelpCenterAnnouncementResourceClient agentsManageHelpCenterAnnouncementResourceClient;
    protected final AgentsManagePortalAnnouncementResourceClient agentsManagePortalAnnouncementResourceClient;
    protected final OrganizationPageClient organizationPageClient;
    protected final ServiceDeskAgentSlaClient serviceDeskAgentSlaClient;
    protected final SLAIssueClient slaIssueClient;
    protected final SlaConsistencyTaskClient slaConsistencyTaskClient;
    /**
     * Typed as CustomerWebClient and built from env like the others, unlike the web-test clients
     * imported from the servicedesk.webtest.client packages.
     */
    protected final CustomerWebClient customerWebClient;
    protected final GlobalEmailRequestsSettingsClient globalEmailRequestsSettingsClient;
    protected final ProjectShareParticipantResourceClient projectShareParticipantResourceClient;
    protected final IssuePermissionBackdoorClient issuePermissionBackdoorClient;
    protected final ServiceDeskWorkflowPermissionServiceBackdoorClient serviceDeskWorkflowPermissionServiceBackdoorClient;
    protected final RequestParticipantsClient requestParticipantsClient;
    protected final QueueCacheBackdoorClient queueCacheBackdoorClient;
    /**
     * The field and its getter are both spelled ouldatedSLABackdoorClient while the type is
     * OutdatedSLABackdoorClient. Callers must use the spelling as written.
     */
    protected final OutdatedSLABackdoorClient ouldatedSLABackdoorClient;
    protected final CustomerRequestTypeBackdoorClient customerRequestTypeBackdoorClient;
    /**
     * The Deprecated annotation here marks only the field, so javac warns when subclass code reads
     * it directly. The constructor still builds it and sdFeatureControl() still returns it.
     */
    @Deprecated
    protected final SDFeatureControl sdFeatureControl;
    protected final AtlassianAnalyticsClient atlassianAnalyticsClient;
    protected final CustomerRequestClient customerRequestClient;
    protected final ScreensBackdoorClient sdScreensClient;
    protected final CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient;
    protected final CustomerOrganizationResourceClient customerOrganizationResourceClient;
    protected final CustomerInviteClient customerInviteClient;
    protected final CustomerOrganizationSettingClient customerOrganizationSettingClient;
    protected final QueueSettingsClient queueSettingsClient;
    protected final ProjectCreationClient projectCreationClient;
    protected final TimeMetricDefinitionClient timeMetricDefinitionClient;
    protected final GoalClient goalClient;
    /**
     * The two canned-response clients are declared before the two transition clients but built
     * after them in the constructor. Their getters also break the naming pattern: the usages
     * client is reached through cannedResponseUsagesClient(), not a getter named after the field.
     */
    protected final CannedResponseUsagesBackdoorClient cannedResponseUsagesBackdoorClient;
    protected final CannedResponseBackdoorClient cannedResponseBackdoorClient;
    protected final CustomerPortalTransitionClient customerPortalTransitionClient;
    protected final WorkflowTransitionConfigurationClient workflowTransitionConfigurationClient;

    /**
     * With javax.inject's Inject on this constructor, a dependency injector can create the
     * backdoor by supplying a JIRAEnvironmentData. A test can also call it directly with an
     * environment it already holds.
     */
    @Inject
    public ServiceDeskBackdoor(JIRAEnvironmentData env) {
        // Java requires the parent constructor call to come first. The inherited Backdoor is
        // therefore set up with this same environment before any Service Desk client exists.
        super(env);
        // Stored so env() and issueClient() can use the environment after construction. No client
        // here reads the field, because each is handed the constructor parameter directly.
        this.env = env;
        // From here on, each client is created in turn with the same env argument. If any client
        // constructor throws, the exception leaves this constructor and no backdoor is returned. A
        // failure part-way through therefore means none of the earlier clients can be reached
        // either.
        this.asyncUpgradeTaskClient = new AsyncUpgradeTaskClient(env);
        this.indexingControl = new IndexingControl(env);
        this.reindexIssueClient = new ReindexIssueClient(env);
        this.mailBackdoorClient = new MailBackdoorClient(env);
        this.signupBackdoorClient = new SignupBackdoorClient(env);
        this.kbBackdoorClient = new KbBackdoorClient(env);
        this.healthClient = new HealthBackdoorClient(env);
        this.jiraLogClient = new JiraLogBackdoorClient(env);
        this.portalDetailsClient = new PortalDetailsBackdoorClient(env);
        this.issuePropertyBackdoorClient = new IssuePropertyBackdoorClient(env);
        this.incomingEmailBackdoorClientScala = new IncomingEmailBackdoorClientScala(env);
        this.incomingEmailBackdoorClient = new IncomingEmailBackDoorClient(env);
        this.pluginSettingsBackdoorClient = new PluginSettingBackdoorClient(env);
        this.vpOriginBackdoorClient = new VpOriginBackdoorClient(env);
        this.slaThresholdEventsListeningClient = new SlaThresholdEventsBackdoorClient(env);
        this.applicationLicenseBackdoorClient = new ApplicationLicenseBackdoorClient(env);
        this.webResourceBackdoorClient = new WebResourceBackdoorClient(env);
        this.sdBackdoorClient = new ServiceDeskBackdoorClient(env);
        this.requestFeedbackBackdoorClient = new RequestFeedbackBackdoorClient(env);
        this.permissionSchemesBackdoorClient = new PermissionSchemesBackdoorClient(env);
        this.testSetupBackdoor = new TestSetupBackdoorClient(env);
        this.customerChannelsClient = new CustomerChannelsClient(env);
        this.workflowRequestTypeClient = new WorkflowRequestTypeClient(env);
        this.approvalsClient = new ApprovalsClient(env);
        this.approvalBackdoorClient = new ApprovalBackdoorClient(env);
        this.reportClient = new ReportBackdoorClient(env);
        this.onboardingPropertiesBackdoorClient = new OnboardingPropertiesBackdoorClient(env);
        this.systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(env);
        this.requestSecuritySettingsBackdoorClient = new RequestSecuritySettingsBackdoorClient(env);
        this.portalRequestBackdoorClient = new PortalRequestBackdoorClient(env);
        this.customerModelClient = new CustomerModelClientImpl(env);
        this.sdGlobalPropertiesBackdoor = new ServiceDeskGlobalPropertiesBackdoorClient(env);
        this.requestNotificationClient = new NotificationSubscriptionClient(env);
        // The instance assigned here is a WorkflowTransitionConfigurationBackdoorClient. It goes
        // into the field named for customer portal transitions, separate from the
        // CustomerPortalTransitionClient built at the end.
        this.customerPortalTransitionBackdoorClient = new WorkflowTransitionConfigurationBackdoorClient(env);
        this.licenseServiceBackdoorClient = new LicenseServiceBackdoorClient(env);
        this.abpBackdoorClient = new AbpBackDoorClient(env);
        this.transitionsClient = new TransitionsClient(env);
        this.attachmentClient = new AttachmentClient(env);
        this.customerPortalShimClient = new CustomerPortalShimClient(env);
        this.notificationsBackdoorClient = new NotificationsBackdoorClient(env);
        this.lingoBackdoorClient = new LingoBackdoorClient(env);
        this.commentClient = new CommentClient(env);
        this.appLinksClient = new AppLinksBackdoorClient(env);
        this.organizationSetupClient = new OrganizationSetupBackdoorClient(env);
        this.shareParticipantsClient = new ShareParticipantsResourceClient(env);
        this.participantSettingsClient = new ParticipantSettingsClient(env);
        this.agentsManageHelpCenterAnnouncementResourceClient = new AgentsManageHelpCenterAnnouncementResourceClient(env);
        this.agentsManagePortalAnnouncementResourceClient = new AgentsManagePortalAnnouncementResourceClient(env);
        this.organizationPageClient = new OrganizationPageClient(env);
        this.serviceDeskAgentSlaClient = new ServiceDeskAgentSlaClient(env);
        this.slaIssueClient = new SLAIssueClient(env);
        this.slaConsistencyTaskClient = new SlaConsistencyTaskClient(env);
        this.customerWebClient = new CustomerWebClient(env);
        this.globalEmailRequestsSettingsClient = new GlobalEmailRequestsSettingsClient(env);
        this.projectShareParticipantResourceClient = new ProjectShareParticipantResourceClient(env);
        this.issuePermissionBackdoorClient = new IssuePermissionBackdoorClient(env);
        this.serviceDeskWorkflowPermissionServiceBackdoorClient = new ServiceDeskWorkflowPermissionServiceBackdoorClient(env);
        this.requestParticipantsClient = new RequestParticipantsClient(env);
        this.queueCacheBackdoorClient = new QueueCacheBackdoorClient(env);
        // Assigns the OutdatedSLABackdoorClient to the field spelled ouldatedSLABackdoorClient,
        // matching its declaration.
        this.ouldatedSLABackdoorClient = new OutdatedSLABackdoorClient(env);
        this.customerRequestTypeBackdoorClient = new CustomerRequestTypeBackdoorClient(env);
        // Built like the other clients even though its field is deprecated, so the getter returns
        // a working instance rather than null.
        this.sdFeatureControl = new SDFeatureControl(env);
        this.atlassianAnalyticsClient = new AtlassianAnalyticsClient(env);
        this.customerRequestClient = new CustomerRequestClient(env);
        this.sdScreensClient = new ScreensBackdoorClient(env);
        this.customerOrganizationProjectResourceClient = new CustomerOrganizationProjectResourceClient(env);
        this.customerOrganizationResourceClient = new CustomerOrganizationResourceClient(env);
        this.customerInviteClient = new CustomerInviteClient(env);
        this.customerOrganizationSettingClient = new CustomerOrganizationSettingClient(env);
        this.queueSettingsClient = new QueueSettingsClient(env);
        this.projectCreationClient = new ProjectCreationClient(env);
        this.timeMetricDefinitionClient = new TimeMetricDefinitionClient(env);
        this.goalClient = new GoalClient(env);
        // The two transition clients are built here, before the two canned-response clients. This
        // order differs from the field declarations; the constructor's own order is the one that
        // runs.
        this.customerPortalTransitionClient = new CustomerPortalTransitionClient(env);
        this.workflowTransitionConfigurationClient = new WorkflowTransitionConfigurationClient(env);
        // The last two assignments complete the set of final fields. Removing either one, or
        // adding a field without a line here, stops the class from compiling.
        this.cannedResponseUsagesBackdoorClient = new CannedResponseUsagesBackdoorClient(env);
        this.cannedResponseBackdoorClient = new CannedResponseBackdoorClient(env);
    }

    /**
     * The only getter that builds on each call: every call returns a new IssueClient over the
     * stored environment. A caller that configures the returned client must keep its own
     * reference, because the next call hands out a fresh instance.
     */
    public IssueClient issueClient() {
        return new IssueClient(env);
    }

    /**
     * Returns the exact environment object given to the constructor, the same one the parent
     * Backdoor and every client received.
     */
    public JIRAEnvironmentData env() {
        return env;
    }

    /**
     * From here to the end, each getter returns the instance stored in the constructor. Repeated
     * calls give the same object, so any state a client keeps is shared by every caller within one
     * backdoor. A new ServiceDeskBackdoor starts with fresh clients.
     */
    public AsyncUpgradeTaskClient asyncUpgradeTaskClient() {
        return asyncUpgradeTaskClient;
    }

    public IndexingControl indexingControl() {
        return indexingControl;
    }

    public ReindexIssueClient reindexIssueClient() {
        return reindexIssueClient;
    }

    public MailBackdoorClient mailBackdoorClient() {
        return mailBackdoorClient;
    }

    public SignupBackdoorClient signupBackdoorClient() {
        return signupBackdoorClient;
    }

    public KbBackdoorClient kbBackdoorClient() {
        return kbBackdoorClient;
    }

    public HealthBackdoorClient healthClient() {
        return healthClient;
    }

    public JiraLogBackdoorClient jiraLogClient() {
        return jiraLogClient;
    }

    public PortalDetailsBackdoorClient portalDetailsClient() {
        return portalDetailsClient;
    }

    public IssuePropertyBackdoorClient issuePropertyBackdoorClient() {
        return issuePropertyBackdoorClient;
    }

    /**
     * Returns the Scala-suffixed email client. The getter just below returns the other, separately
     * typed email client.
     */
    public IncomingEmailBackdoorClientScala incomingEmailBackdoorClientScala() {
        return incomingEmailBackdoorClientScala;
    }

    /**
     * Returns the IncomingEmailBackDoorClient; the method name writes Backdoor in lower case while
     * the type writes BackDoor.
     */
    public IncomingEmailBackDoorClient incomingEmailBackdoorClient() {
        return incomingEmailBackdoorClient;
    }

    public PluginSettingBackdoorClient pluginSettingsBackdoorClient() {
        return pluginSettingsBackdoorClient;
    }

    public VpOriginBackdoorClient vpOriginBackdoorClient() {
        return vpOriginBackdoorClient;
    }

    public SlaThresholdEventsBackdoorClient slaThresholdEventsListeningClient() {
        return slaThresholdEventsListeningClient;
    }

    public ApplicationLicenseBackdoorClient applicationLicenseBackdoorClient() {
        return applicationLicenseBackdoorClient;
    }

    public WebResourceBackdoorClient webResourceBackdoorClient() {
        return webResourceBackdoorClient;
    }

    /**
     * Returns the ServiceDeskBackdoorClient under the shorter sd prefix used by its field.
     */
    public ServiceDeskBackdoorClient sdBackdoorClient() {
        return sdBackdoorClient;
    }

    public RequestFeedbackBackdoorClient requestFeedbackBackdoorClient() {
        return requestFeedbackBackdoorClient;
    }

    public PermissionSchemesBackdoorClient permissionSchemesBackdoorClient() {
        return permissionSchemesBackdoorClient;
    }

    /**
     * Returns the client from the servicedesk.test.client library, kept under the name
     * testSetupBackdoor.
     */
    public TestSetupBackdoorClient testSetupBackdoor() {
        return testSetupBackdoor;
    }

    public CustomerChannelsClient customerChannelsClient() {
        return customerChannelsClient;
    }

    public WorkflowRequestTypeClient workflowRequestTypeClient() {
        return workflowRequestTypeClient;
    }

    public ApprovalsClient approvalsClient() {
        return approvalsClient;
    }

    public ApprovalBackdoorClient approvalBackdoorClient() {
        return approvalBackdoorClient;
    }

    public ReportBackdoorClient reportClient() {
        return reportClient;
    }

    public OnboardingPropertiesBackdoorClient onboardingPropertiesBackdoorClient() {
        return onboardingPropertiesBackdoorClient;
    }

    public SystemIconsReloadBackdoorClient systemIconsReloadBackdoorClient() {
        return systemIconsReloadBackdoorClient;
    }

    public RequestSecuritySettingsBackdoorClient requestSecuritySettingsBackdoorClient() {
        return requestSecuritySettingsBackdoorClient;
    }

    public PortalRequestBackdoorClient portalRequestBackdoorClient() {
        return portalRequestBackdoorClient;
    }

    public CustomerModelClientImpl customerModelClient() {
        return customerModelClient;
    }

    public ServiceDeskGlobalPropertiesBackdoorClient sdGlobalPropertiesBackdoor() {
        return sdGlobalPropertiesBackdoor;
    }

    public NotificationSubscriptionClient requestNotificationClient() {
        return requestNotificationClient;
    }

    /**
     * Returns a WorkflowTransitionConfigurationBackdoorClient, whatever the method name suggests.
     * For the CustomerPortalTransitionClient, use customerPortalTransitionClient() instead.
     */
    public WorkflowTransitionConfigurationBackdoorClient customerPortalTransitionBackdoorClient() {
        return customerPortalTransitionBackdoorClient;
    }

    public LicenseServiceBackdoorClient licenseServiceBackdoorClient() {
        return licenseServiceBackdoorClient;
    }

    public AbpBackDoorClient abpBackdoorClient() {
        return abpBackdoorClient;
    }

    public TransitionsClient transitionsClient() {
        return transitionsClient;
    }

    public AttachmentClient attachmentClient() {
        return attachmentClient;
    }

    public CustomerPortalShimClient customerPortalShimClient() {
        return customerPortalShimClient;
    }

    public NotificationsBackdoorClient notificationsBackdoorClient() {
        return notificationsBackdoorClient;
    }

    public LingoBackdoorClient lingoBackdoorClient() {
        return lingoBackdoorClient;
    }

    public CommentClient commentClient() {
        return commentClient;
    }

    public AppLinksBackdoorClient appLinksClient() {
        return appLinksClient;
    }

    public OrganizationSetupBackdoorClient organizationSetupClient() {
        return organizationSetupClient;
    }

    public ShareParticipantsResourceClient shareParticipantsClient() {
        return shareParticipantsClient;
    }

    public ParticipantSettingsClient participantSettingsClient() {
        return participantSettingsClient;
    }

    public AgentsManageHelpCenterAnnouncementResourceClient agentsManageHelpCenterAnnouncementResourceClient() {
        return agentsManageHelpCenterAnnouncementResourceClient;
    }

    public AgentsManagePortalAnnouncementResourceClient agentsManagePortalAnnouncementResourceClient() {
        return agentsManagePortalAnnouncementResourceClient;
    }

    public OrganizationPageClient organizationPageClient() {
        return organizationPageClient;
    }

    public ServiceDeskAgentSlaClient serviceDeskAgentSlaClient() {
        return serviceDeskAgentSlaClient;
    }

    /**
     * Returns the SLAIssueClient. The other SLA clients are reached separately through
     * serviceDeskAgentSlaClient(), slaConsistencyTaskClient(), timeMetricDefinitionClient() and
     * goalClient().
     */
    public SLAIssueClient slaIssueClient() {
        return slaIssueClient;
    }

    public SlaConsistencyTaskClient slaConsistencyTaskClient() {
        return slaConsistencyTaskClient;
    }

    public CustomerWebClient customerWebClient() {
        return customerWebClient;
    }

    public GlobalEmailRequestsSettingsClient globalEmailRequestsSettingsClient() {
        return globalEmailRequestsSettingsClient;
    }

    public ProjectShareParticipantResourceClient projectShareParticipantResourceClient() {
        return projectShareParticipantResourceClient;
    }

    public IssuePermissionBackdoorClient issuePermissionBackdoorClient() {
        return issuePermissionBackdoorClient;
    }

    public ServiceDeskWorkflowPermissionServiceBackdoorClient serviceDeskWorkflowPermissionServiceBackdoorClient() {
        return serviceDeskWorkflowPermissionServiceBackdoorClient;
    }

    public RequestParticipantsClient requestParticipantsClient() {
        return requestParticipantsClient;
    }

    public QueueCacheBackdoorClient queueCacheBackdoorClient() {
        return queueCacheBackdoorClient;
    }

    /**
     * The getter keeps the field's spelling, so callers must write ouldatedSLABackdoorClient to
     * reach the OutdatedSLABackdoorClient.
     */
    public OutdatedSLABackdoorClient ouldatedSLABackdoorClient() {
        return ouldatedSLABackdoorClient;
    }

    public CustomerRequestTypeBackdoorClient customerRequestTypeBackdoorClient() {
        return customerRequestTypeBackdoorClient;
    }

    /**
     * Returns the field marked deprecated. The method itself carries no annotation, so callers
     * going through this getter get no deprecation warning.
     */
    public SDFeatureControl sdFeatureControl() {
        return sdFeatureControl;
    }

    public AtlassianAnalyticsClient atlassianAnalyticsClient() {
        return atlassianAnalyticsClient;
    }

    public CustomerRequestClient customerRequestClient() {
        return customerRequestClient;
    }

    /**
     * Returns the ScreensBackdoorClient, named with the sd prefix in both field and getter.
     */
    public ScreensBackdoorClient sdScreensClient() {
        return sdScreensClient;
    }

    public CustomerOrganizationProjectResourceClient customerOrganizationProjectResourceClient() {
        return customerOrganizationProjectResourceClient;
    }

    public CustomerOrganizationResourceClient customerOrganizationResourceClient() {
        return customerOrganizationResourceClient;
    }

    public CustomerInviteClient customerInviteClient() {
        return customerInviteClient;
    }

    public CustomerOrganizationSettingClient customerOrganizationSettingClient() {
        return customerOrganizationSettingClient;
    }

    public QueueSettingsClient queueSettingsClient() {
        return queueSettingsClient;
    }

    public ProjectCreationClient projectCreationClient() {
        return projectCreationClient;
    }

    public TimeMetricDefinitionClient timeMetricDefinitionClient() {
        return timeMetricDefinitionClient;
    }

    public GoalClient goalClient() {
        return goalClient;
    }

    /**
     * The getter name drops the word Backdoor that the field and its type carry. Look the client
     * up as cannedResponseUsagesClient().
     */
    public CannedResponseUsagesBackdoorClient cannedResponseUsagesClient() {
        return cannedResponseUsagesBackdoorClient;
    }

    /**
     * Returns the canned-response client built last in the constructor.
     */
    public CannedResponseBackdoorClient cannedResponseBackdoorClient() {
        return cannedResponseBackdoorClient;
    }

    /**
     * Returns the CustomerPortalTransitionClient, which is distinct from the backdoor client of
     * WorkflowTransitionConfigurationBackdoorClient type returned by
     * customerPortalTransitionBackdoorClient().
     */
    public CustomerPortalTransitionClient customerPortalTransitionClient() {
        return customerPortalTransitionClient;
    }

    /**
     * Returns the WorkflowTransitionConfigurationClient, a separate type from
     * WorkflowTransitionConfigurationBackdoorClient even though the names are close.
     */
    public WorkflowTransitionConfigurationClient workflowTransitionConfigurationClient() {
        return workflowTransitionConfigurationClient;
    }
}
