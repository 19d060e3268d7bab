/*
 * Shared project keys, ids and relative REST paths, with no leading slash.
 */
package it.com.tormevex.servicedesk.data.constants

trait TestConstants {

  final val KudosPortalKey = "JKO"
  final val KudosProjectKey = "JKO"
  final val FirstKudosFormKey = "KUDOS_0"

  // Kudos constants
  final val KudosPortalId = 1
  final val FirstKudosFormId = 1

  // rest
  final val BaseRestUrl = "rest/"

  /**
   * Evaluates to "rest/servicedesk/1/servicedesk/".
   */
  final val ServiceDeskBaseRestUrl = BaseRestUrl + "servicedesk/" + 1 + "/" + "servicedesk/"

  /**
   * Example: serviceDeskUrl("JKO") gives "rest/servicedesk/1/servicedesk/JKO".
   */
  val serviceDeskUrl = (projectKey: String) => ServiceDeskBaseRestUrl + projectKey

  final val DarkFeatureBaseRestUrl = BaseRestUrl + "servicedesk/1/darkfeatures/"
  final val DarkFeatureEnableRestUrl = DarkFeatureBaseRestUrl + "enable"

  // Backdoor Api
  final val BackdoorBaseUrl = "rest/servicedeskapi/easyforms"

  /**
   * Example: serviceDeskPortalUrl(KudosPortalId) gives "servicedesk/customer/portal/1".
   */
  val serviceDeskPortalUrl = (portalId: Int) => s"servicedesk/customer/portal/$portalId"
}
