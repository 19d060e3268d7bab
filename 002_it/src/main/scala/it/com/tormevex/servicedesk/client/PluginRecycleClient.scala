package it.com.tormevex.servicedesk.client

import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait PluginRecycleClient extends RestSupport with TestConstants {

  val recyclePluginUrl: String = "rest/servicedesk/1/support/recycle"

  /**
    * Attempt to recycle the plugin via the support end-point.
    * Requests will be done as SysAdmin.
    *
    * @return true if successful, otherwise false.
    */
  def recycleServiceDeskPlugin(): Boolean = {
    // This sets the identity on the shared rest client, so doPost posts as whichever user was set
    // last.
    rest.asSysadmin()
    doPost()
  }

  /**
    * Attempt to recycle the plugin via the support end-point.
    * Requests will be done as an admin.
    *
    * @return true if successful, otherwise false.
    */
  def recycleServiceDeskPluginAsAdmin(): Boolean = {
    rest.asAdmin()
    doPost()
  }

  private def doPost(): Boolean = {
    try {
      rest.postJSONNoContent(recyclePluginUrl)
      return true
    } catch {
      // Any exception, including an error response, is swallowed and reported as false.
      case _: Exception =>
    }
    false
  }

}
