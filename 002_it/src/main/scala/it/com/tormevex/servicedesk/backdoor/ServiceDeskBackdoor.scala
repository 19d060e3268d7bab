/*
 * Gives integration tests a single entry point to Jira's test backdoor and the Service Desk helper
 * clients. It extends the standard Backdoor and adds one client field per feature area. Every
 * client is built from the same environment data, so all of them talk to the same Jira instance.
 * Most clients are vals, created once when the backdoor is constructed and then shared by every
 * test that holds this object. The issue client is the exception: it is built fresh on each call.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.functest.framework.backdoor.Backdoor
import com.atlassian.jira.testkit.client.restclient.{CommentClient, IssueClient, TransitionsClient}
import com.atlassian.jira.webtests.ztests.indexing.ReindexIssueClient
import com.atlassian.servicedesk.test.client.TestSetupBackdoorClient
import com.atlassian.servicedesk.webtest.client.{CustomerModelClientImpl, RequestTypeClientScalaImpl}
import it.com.tormevex.servicedesk.client._
import it.com.tormevex.servicedesk.client.analytics.AtlassianAnalyticsClient
import it.com.tormevex.servicedesk.client.approvals.ApprovalsClient
import it.com.tormevex.servicedesk.client.attachment.AttachmentClient
import it.com.tormevex.servicedesk.client.requestnotification.NotificationSubscriptionClient
import it.com.tormevex.servicedesk.client.requesttransitions.{CustomerPortalTransitionClient, WorkflowTransitionConfigurationClient}
import it.com.tormevex.servicedesk.client.requesttype.WorkflowRequestTypeClient

/**
 * The env passed here also goes to every client below. This keeps the inherited Backdoor helpers
 * and the added clients pointed at one instance.
 */
class ServiceDeskBackdoor(env: com.atlassian.jira.webtests.util.JIRAEnvironmentData) extends Backdoor(env) {

  /**
   * All of these vals are evaluated in declaration order when the backdoor is constructed. A
   * client whose constructor fails would therefore stop the whole backdoor from being created.
   */
  val reindexIssueClient = new ReindexIssueClient(env)
  val mailBackdoorClient = new MailBackdoorClient(env)
  val signupBackdoorClient = new SignupBackdoorClient(env)
  val kbBackdoorClient = new KbBackdoorClient(env)
  val healthClient = new HealthBackdoorClient(env)
  val jiraLogClient = new JiraLogBackdoorClient(env)
  val portalDetailsClient = new PortalDetailsBackdoorClient(env)
  val issuePropertyBackdoorClient = new IssuePropertyBackdoorClient(env)
  val incomingEmailBackdoorClient = new IncomingEmailBackdoorClient(env)
  val pluginSettingsBackdoorClient = new PluginSettingBackdoorClient(env)
  val vpOriginBackdoorClient = new VpOriginBackdoorClient(env)
  val sdFeatureControl = new SDFeatureControl(env)
  val slaThresholdEventsListeningClient = new SlaThresholdEventsBackdoorClient(env)
  val automationBackdoorClient = new AutomationBackdoorClient(env)
  val applicationLicenseBackdoorClient = new ApplicationLicenseBackdoorClient(env)
  val outgoingMailBackdoorClient = new OutgoingMailBackdoorClient(env)
  val webResourceBackdoorClient = new WebResourceBackdoorClient(env)
  val sdBackdoorClient = new ServiceDeskBackdoorClient(env)
  val requestFeedbackBackdoorClient = new RequestFeedbackBackdoorClient(env)
  val permissionSchemesBackdoorClient = new PermissionSchemesBackdoorClient(env)
  /**
   * This setup client comes from the Service Desk test client library, not from this package. It
   * sits alongside the local backdoor clients.
   */
  val testSetupBackdoor= new TestSetupBackdoorClient(env)
  val customerChannelsClient = new CustomerChannelsClient(env)
  val requestTypeClientScala = new RequestTypeClientScalaImpl(env)
  val workflowRequestTypeClient = new WorkflowRequestTypeClient(env)
  val approvalsClient = new ApprovalsClient(env)
  val reportClient = new ReportBackdoorClient(env)
  val onboardingPropertiesBackdoorClient = new OnboardingPropertiesBackdoorClient(env)
  val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(env)
  val requestSecuritySettingsBackdoorClient = new RequestSecuritySettingsBackdoorClient(env)
  val portalRequestBackdoorClient = new PortalRequestBackdoorClient(env)
  val customerModelClient = new CustomerModelClientImpl(env)
  val sdGlobalPropertiesBackdoor = new ServiceDeskGlobalPropertiesBackdoorClient(env)
  val requestNotificationClient = new NotificationSubscriptionClient(env)
  val requestParticipantClient = new RequestParticipantBackdoorClient(env)
  /**
   * This is a backdoor-side workflow transition configuration client. It is a different type from
   * customerPortalTransitionClient and workflowTransitionConfigurationClient declared further
   * down, so keep the three names distinct when changing them.
   */
  val customerPortalTransitionBackdoorClient = new WorkflowTransitionConfigurationBackdoorClient(env)
  val licenseServiceBackdoorClient = new LicenseServiceBackdoorClient(env)

  /**
   * Declared as a def, so each call returns a new IssueClient. Settings applied to one returned
   * instance do not carry over to the next call.
   */
  def issueClient() = new IssueClient(env)
  /**
   * From here on the clients are again vals, built once and reused for the life of the backdoor.
   */
  val transitionsClient = new TransitionsClient(env)
  val groupParticipantsBackdoorClient = new GroupParticipantsBackdoorClient(env);
  val attachmentClient = new AttachmentClient(env)
  val customerPortalShimClient = new CustomerPortalShimClient(env)
  val notificationsBackdoorClient = new NotificationsBackdoorClient(env)
  val commentClient = new CommentClient(env)
  val appLinksClient = new AppLinksBackdoorClient(env)
  val atlassianAnalyticsClient = new AtlassianAnalyticsClient(env)
  val customerRequestClient = new CustomerRequestClient(env)

  val sdScreensClient = new ScreensBackdoorClient(env)
  val customerPortalTransitionClient = new CustomerPortalTransitionClient(env)
  val workflowTransitionConfigurationClient = new WorkflowTransitionConfigurationClient(env)
}
