// Own data set: the data with the Kudos service desk enabled (sd-test-data.zip), naming its projects, roles and users as the agent-based-pricing data does (project key KUDOS, role names).
package it.com.tormevex.servicedesk.data.restore.scalatest

trait EnabledKudosMigratedTestData extends ABPLicenseEnabledData with EnabledKudosProjectTestData
