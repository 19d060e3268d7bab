/*
 * Switches customer sign-up and open access on and off by sending GET requests under the backdoor
 * REST resource. Each switch works either for one project id or for the whole instance, and both
 * features can also be queried. The class also holds a plugin-manager license update body in JSON,
 * either built from a fixed license constant or from a license string passed in. It sits next to a
 * resource path for that plugin's license endpoint.
 */
package it.com.tormevex.servicedesk.backdoor

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.sun.jersey.api.client.WebResource
import it.com.tormevex.servicedesk.backdoor.license.UPM10UserLicense

class SignupBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[MailBackdoorClient](env) {
  /**
   * Vendor JSON media type string for plugin-manager requests, kept next to the license payloads.
   */
  val upmJSON = "application/vnd.atl.plugins+json"
  /**
   * JSON body for a license update, with the raw license taken from the UPM10UserLicense constant.
   * stripMargin removes the leading margin, but the surrounding newlines and spaces stay in the
   * string.
   */
  val licenseUpdateJson = s"""
      |{\"links\":{\"self\":\"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key/license\",\"alternate\":\"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key\"},\"pluginKey\":\"com.atlassian.servicedesk\",\"valid\":true,\"evaluation\":false,\"nearlyExpired\":false,\"maintenanceExpiryDate\":3471312677000,\"licenseType\":\"COMMERCIAL\",\"creationDateString\":\"1/Jan/15\",\"rawLicense\":\"${UPM10UserLicense.ABPUPMLicense}\",\"maintenanceExpiryDateString\":\"1/Jan/80\",\"organizationName\":\"Example Org\",\"contactEmail\":\"contact@vendor.example\",\"enterprise\":true,\"subscription\":false,\"active\":true,\"autoRenewal\":false,\"typeI18nSingular\":\"user\",\"typeI18nPlural\":\"users\",\"supportEntitlementNumber\":\"SEN-0000000\"}
    """.stripMargin

    // Builds the same body as licenseUpdateJson but with the given raw license inserted. Unlike
    // the field, it has no maintenanceExpiryDateString entry. The license is inserted without JSON
    // escaping, so it must not contain quotes or backslashes.
    def getLicenseUpdatePayload(rawLicense: String) = {
      s"""
      |{\"links\":{\"self\":\"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key/license\",\"alternate\":\"/jira/rest/plugins/1.0/com.atlassian.servicedesk-key\"},\"pluginKey\":\"com.atlassian.servicedesk\",\"valid\":true,\"evaluation\":false,\"nearlyExpired\":false,\"maintenanceExpiryDate\":3471312677000,\"licenseType\":\"COMMERCIAL\",\"creationDateString\":\"1/Jan/15\",\"rawLicense\":\"${rawLicense}\",\"organizationName\":\"Example Org\",\"contactEmail\":\"contact@vendor.example\",\"enterprise\":true,\"subscription\":false,\"active\":true,\"autoRenewal\":false,\"typeI18nSingular\":\"user\",\"typeI18nPlural\":\"users\",\"supportEntitlementNumber\":\"SEN-0000000\"}""".stripMargin
    }

  /**
   * Resolves to the service desk plugin's license path under the plugin-manager base resource.
   */
  private def upmResource: WebResource = this.baseUPMResource.path("com.atlassian.servicedesk-key").path("license")

  /**
   * Calls publicsignup/enable/{projectId}, for example publicsignup/enable/10000. The String body
   * is read only to send the request and is then discarded. Jersey raises an exception on a
   * non-success status, so a failure shows up as a thrown error.
   */
  def enablePublicSignUp(projectId:Long): Unit = {
    baseBackDoorResource.path("publicsignup").path("enable").path(projectId.toString).get(classOf[String])
  }

  def disablePublicSignUp(projectId:Long): Unit ={
    baseBackDoorResource.path("publicsignup").path("disable").path(projectId.toString).get(classOf[String])
  }

  /**
   * Without a project id segment, this enable call targets the global sign-up setting instead of a
   * single project.
   */
  def enableGlobalSignup(): Unit = {
    baseBackDoorResource.path("publicsignup").path("enable").get(classOf[String])
  }

  def disableGlobalSignup(): Unit = {
    baseBackDoorResource.path("publicsignup").path("disable").get(classOf[String])
  }

  /**
   * The response body is converted directly to a Boolean.
   */
  def isGlobalSignupEnabled(): Boolean = {
    baseBackDoorResource.path("publicsignup").path("isEnabled").get(classOf[Boolean])
  }
  /**
   * Open access uses the same enable, disable and isEnabled layout as public sign-up, under the
   * openaccess path.
   */
  def enableOpenAccess(projectId:Long): Unit = {
    baseBackDoorResource.path("openaccess").path("enable").path(projectId.toString).get(classOf[String])
  }

  def disableOpenAccess(projectId:Long): Unit ={
    baseBackDoorResource.path("openaccess").path("disable").path(projectId.toString).get(classOf[String])
  }

  def isOpenAccessEnabled(projectId: Long): Boolean = {
    baseBackDoorResource.path("openaccess").path("isEnabled").path(projectId.toString).get(classOf[Boolean])
  }

}
