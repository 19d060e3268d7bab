/*
 * Drives backdoor REST endpoints on a Jira test instance to toggle service desk features and to
 * install a plugin license. Each toggle builds a path under baseBackDoorResource, such as
 * publicsignup/enable/42 for project 42, and sends a GET whose response body is thrown away. The
 * license calls PUT a JSON body, with the UPM media type, to the license resource under
 * baseUPMResource. enableFullExperience chains the two kinds: the abp enable GET, then the license
 * PUT.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource
import it.com.tormevex.servicedesk.backdoor.license.UPM10UserLicense

class AbpBackDoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[MailBackdoorClient](env) {

  /**
   * Sent as the Content-Type header on both license PUTs.
   */
  val upmJSON = "application/vnd.atl.plugins+json"

  /**
   * Fixed license body that embeds UPM10UserLicense.ABPUPMLicense; stripMargin removes the margin
   * pipes, but the leading newline and trailing spaces stay in the body.
   */
  val licenseUpdateJson =
    s"""
      |{"links":{"self":"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key/license","alternate":"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key"},"pluginKey":"com.atlassian.servicedesk","valid":true,"evaluation":false,"nearlyExpired":false,"maintenanceExpiryDate":3471312677000,"licenseType":"COMMERCIAL","creationDateString":"1/Jan/15","rawLicense":"${UPM10UserLicense.ABPUPMLicense}","maintenanceExpiryDateString":"1/Jan/80","organizationName":"Example Organization","contactEmail":"license-contact@company.example","enterprise":true,"subscription":false,"active":true,"autoRenewal":false,"typeI18nSingular":"user","typeI18nPlural":"users","supportEntitlementNumber":"SEN-0000000"}
    """.stripMargin

  /**
   * Builds the same body around any raw license, without maintenanceExpiryDateString; rawLicense
   * is inserted without JSON escaping, so it must hold no quote or backslash.
   */
  def getLicenseUpdatePayload(rawLicense: String) =
      s"""
      |{"links":{"self":"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key/license","alternate":"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key"},"pluginKey":"com.atlassian.servicedesk","valid":true,"evaluation":false,"nearlyExpired":false,"maintenanceExpiryDate":3471312677000,"licenseType":"COMMERCIAL","creationDateString":"1/Jan/15","rawLicense":"$rawLicense","organizationName":"Example Organization","contactEmail":"license-contact@company.example","enterprise":true,"subscription":false,"active":true,"autoRenewal":false,"typeI18nSingular":"user","typeI18nPlural":"users","supportEntitlementNumber":"SEN-0000000"}""".stripMargin

  private def abpResource: WebResource = {
    baseBackDoorResource.path("abp").path("enable")
  }

  private def checkEnabledResource: WebResource = {
    baseBackDoorResource.path("abp").path("checkEnabled")
  }

  private def upmResource: WebResource = {
    baseUPMResource.path("com.atlassian.servicedesk-key").path("license")
  }

  /**
   * A typed Jersey get throws UniformInterfaceException on a status of 300 or more, so a failed
   * toggle fails the test; the toggles below work the same way.
   */
  def enablePublicSignUp(projectId: Int): Unit = baseBackDoorResource.path("publicsignup").path("enable").path(projectId.toString).get(classOf[String])

  def disablePublicSignUp(projectId: Int): Unit = baseBackDoorResource.path("publicsignup").path("disable").path(projectId.toString).get(classOf[String])

  def enableGlobalSignup(): Unit = baseBackDoorResource.path("publicsignup").path("enable").get(classOf[String])

  def disableGlobalSignup(): Unit = baseBackDoorResource.path("publicsignup").path("disable").get(classOf[String])

  def isGlobalSignupEnabled(): Boolean = baseBackDoorResource.path("publicsignup").path("isEnabled").get(classOf[Boolean])

  def enableOpenAccess(projectId: Int): Unit = baseBackDoorResource.path("openaccess").path("enable").path(projectId.toString).get(classOf[String])

  def disableOpenAccess(projectId: Int): Unit = baseBackDoorResource.path("openaccess").path("disable").path(projectId.toString).get(classOf[String])

  def isOpenAccessEnabled(projectId: Int): Boolean = baseBackDoorResource.path("openaccess").path("isEnabled").path(projectId.toString).get(classOf[Boolean])

  /**
   * Returns the checkEnabled body unchanged for the caller to inspect.
   */
  def ensureProperlyEnabled(): String = {
    checkEnabledResource.get(classOf[String])
  }

  /**
   * If the GET throws, the PUT never runs and no license is written.
   */
  def enableFullExperience(): Unit = {
    abpResource.get(classOf[String])
    upmResource.header("Content-Type", upmJSON).put(licenseUpdateJson)
  }

  /**
   * Writes only the license and does not touch the abp endpoint.
   */
  def updatePluginLicense(rawLicense: String): Unit = {
    upmResource.header("Content-Type", upmJSON).put(getLicenseUpdatePayload(rawLicense))
  }
}
