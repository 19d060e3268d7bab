/*
 * Integration tests for the permission-migration REST call: each test first sets the acting user
 * on the shared rest client, then calls a migrate helper expecting success or a given HTTP status.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.{MigratePermissionClient, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport

class MigratePermissionResourceTest
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with MigratePermissionClient
    with TestConstants
    with ServiceDeskDataRestore
    with ServiceDeskAdminClient
    with KudosTestData {

  // Runs before every test, so each one starts with the service desk enabled.
  before {
    enableKudosServiceDesk()
  }

  test("Migrate happy path") {
    rest.asPatricia()
    doMigrate(kudosKey)
  }

  // Six calls on the same key check that migrating again is handled.
  test("Migrate several times") {
    rest.asPatricia()
    doMigrate(kudosKey)
    doMigrate(kudosKey)
    doMigrate(kudosKey)
    doMigrate(kudosKey)
    doMigrate(kudosKey)
    doMigrate(kudosKey)
  }

  test("Migrate missing project") {
    rest.asPatricia()
    // A project key that does not exist is expected to give 404.
    doMigrateWithFailure("DERP", 404)
  }

  test("Migrate no permission") {
    // Two different users are each expected to be refused with 403.
    rest.asWaldo()
    doMigrateWithFailure(kudosKey, 403)
    rest.asRonald()
    doMigrateWithFailure(kudosKey, 403)
  }
}
