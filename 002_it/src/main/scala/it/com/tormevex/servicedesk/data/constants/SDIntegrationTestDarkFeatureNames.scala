package it.com.tormevex.servicedesk.data.constants

/**
 * Dark feature names for ITs
 */
object SDIntegrationTestDarkFeatureNames {

  /**
   * Values are used as dark feature keys, so they must match the product's keys character for
   * character.
   */
  val KB_VIEWED_REPORT = "sd.kb.viewed.report"
  val ALL_MY_REQUESTS_DISABLED = "sd.all.my.requests.disabled"
  val SHARED_PORTAL_DISABLED = "sd.shared.portal.disabled"
  val REQUEST_TYPE_EDIT_INLINE_DISABLED = "sd.dark.request.type.edit.inline.disabled"
  val REQUEST_TYPE_BULK_EDIT_DISABLED = "sd.dark.request.type.bulk.edit.disabled"
  val RAISE_ON_BEHALF_DISABLED = "sd.raise.on.behalf.disabled"

  /**
   * Dark feature enabling the JIRA onboarding / first use flow.
   */
  val JIRA_FIRST_USE_FLOW = "jira.onboarding.feature.enabled"

  val ATLASSIAN_ID_INTEGRATION = "sd.aid.integration"

}
