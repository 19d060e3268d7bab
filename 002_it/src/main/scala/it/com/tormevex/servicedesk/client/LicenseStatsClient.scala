/*
 * Reads the admin license information from a fixed REST path. It returns either decoded stats or,
 * when a given HTTP status is expected, an error collection.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.{ErrorCollectionResponse, LicenseStatsResponse}

trait LicenseStatsClient extends RestSupport with TestConstants {

  val getLicenseInfoUrl: String = "rest/servicedesk/1/admin/licenseinfo"

  def getLicenseInfo(): LicenseStatsResponse = {
    rest.getJSON(getLicenseInfoUrl).convertTo[LicenseStatsResponse]
  }

  /**
   * The expected status is passed through to the rest helper.
   */
  def getLicenseInfoWithError(statusCode: Int): ErrorCollectionResponse = {
    rest.getJSONWithError(getLicenseInfoUrl, statusCode).convertTo[ErrorCollectionResponse]
  }

}
