/*
 * Triggers the permission migration of a service desk project by POSTing to its migrate URL. It
 * expects no content on success, or else a given status with an error collection.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse

trait MigratePermissionClient extends RestSupport with TestConstants {

  /**
   * Appends /migrate to the project's service desk URL.
   */
  private def migratePermissionURL(projectKey: String): String = {
    s"${serviceDeskUrl(projectKey)}/migrate"
  }

  def doMigrate(projectKey: String): Unit = {
    rest.postJSONNoContent(migratePermissionURL(projectKey))
  }

  def doMigrateWithFailure(projectKey: String, statusCode: Int): ErrorCollectionResponse = {
    rest.postJSONWithError(migratePermissionURL(projectKey), null, statusCode).convertTo[ErrorCollectionResponse]
  }

}
