// Product test framework (own code): moves a project onto the service desk permission scheme, and switches the Kudos project's service desk on.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.client.AdminClient
import spray.json._

trait MigratePermissionClient extends AdminClient {

  private def migrateUrl(projectKey: String) = s"${serviceDeskUrl(projectKey)}/permission/migrate"

  def doMigrate(projectKey: String): Unit = rest.postJSONNoContent(migrateUrl(projectKey))

  def doMigrateWithFailure(projectKey: String, statusCode: Int): JsValue =
    rest.postJSONWithError(migrateUrl(projectKey), JsObject(), statusCode)

  def enableKudosServiceDesk(): Unit = enableServiceDesk("KUDOS")
}
