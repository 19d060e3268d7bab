/*
 * Holds string constants that name feature flags, one per field; the object has no behavior or
 * state, so code that switches or checks these flags reads the keys from here instead of repeating
 * the literals.
 */
package it.com.tormevex.servicedesk.data.constants

object SDIntegrationTestFeatureFlags {
  /**
   * Holds the same string as EMAIL_PLATFORM_INTEGRATION, so both names refer to one flag, and
   * setting it through either name affects code that uses the other.
   */
  val EMAIL_PLATFORM_INTEGRATION_KEY = "sd.email.platform.integration"
  val REQUEST_PARTICIPANTS_AGENT = "sd.request.participants"
  val REQUEST_PARTICIPANTS_ASYNC_UPGRADE_TASK = "sd.request.participants.upgrade"
  val REQUEST_PARTICIPANTS_PORTAL = "sd.req.participants.portal"
  val REQUEST_PARTICIPANTS_EMAIL = "sd.req.participants.email"
  val EXPERIMENTAL_C_SAT_ENABLED = "sd.experimental.customer.satisfaction"
  val AGENT_SIGNATURE = "sd.agent.signature"
  val SHARED_PORTALS_REDO = "sd.shared.portals.redo"
  val SHARED_PORTALS_KB_SEARCH = "sd.shared.portals.kb.search"
  val SHARED_PORTALS_KB_LIKE = "sd.shared.portals.kb.like"
  val AUTOMATION_ENGINE_SETTINGS_PAGE = "sd.automation.settings.page"
  val JIRA_AUTOMATION_EVENT = "sd.jira.automation.event"
  val SLA_THRESHOLD_EVENTS = "sd.sla.threshold.events"
  val CONFLUENCE_KB_ONECLICK = "sd.confluence.kb.od.oneclick"
  val AGENT_INVITE_CUSTOMERS = "sd.agent.invite.customers"
  val PORTAL_DEFAULT_LOGO = "sd.portal.logo.default"
  val BETTER_LOGO_UPLOADER = "sd.better.logo.uploader"
  val PLAIN_TEXT_EMAIL_NOTIFICATION = "sd.email.notification.plain.text"
  val PROJECT_PERMISSIONS_MIGRATED = "sd.admin.permission.migration.complete"
  val ITIL_EXPERIMENT = "sd.experimental.itil.sd.configuration"
  val ADVANCE_PORTAL_BRANDING = "sd.advance.portal.branding"
  val REMOVE_LOGO_ROUNDNESS = "sd.remove.logo.roundness"
  val EMAIL_PLATFORM_INTEGRATION = "sd.email.platform.integration"
  val TEST_ON_FLAG = "sd.test.feature.flag.x"
  val TEST_OFF_FLAG = "sd.test.feature.flag.y"
  /**
   * Unlike every other key here, this value does not start with the sd. prefix; it is a longer
   * fully qualified dotted name.
   */
  val JIRA_ROLE_BASED_SUPPORT = "com.atlassian.jira.config.CoreFeatures.LICENSE_ROLES_ENABLED"
}
