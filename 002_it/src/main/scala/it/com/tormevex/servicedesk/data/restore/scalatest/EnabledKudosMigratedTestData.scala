// Own data set: the data with the Kudos service desk enabled, as suites written before agent-based pricing see it (project key, role names).
package it.com.tormevex.servicedesk.data.restore.scalatest

trait EnabledKudosMigratedTestData extends EnabledKudosProjectTestData {
  val KUDOS_KEY = "KUDOS"
  val ADMIN_ROLE_NAME = "Administrators"
  val TEAM_ROLE_NAME = "Service Desk Team"
  val CUSTOMERS_ROLE_NAME = "Service Desk Customers"
}
