// Product test framework (own code): the project's permission migration calls under the framework name, and switching the Kudos project's service desk on.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.client.AdminClient

trait MigratePermissionClient extends it.com.tormevex.servicedesk.client.MigratePermissionClient with AdminClient {

  def enableKudosServiceDesk(): Unit = enableServiceDesk("KUDOS")
}
