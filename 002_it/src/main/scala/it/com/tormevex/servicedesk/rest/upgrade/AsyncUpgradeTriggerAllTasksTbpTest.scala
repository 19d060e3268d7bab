package it.com.tormevex.servicedesk.rest.upgrade

import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosMigratedTestData

/**
  * Runs the upgrade trigger tests against the data set with Kudos enabled.
  */
class AsyncUpgradeTriggerAllTasksTbpTest extends AsyncUpgradeTriggerAllTasksUtil
  with ServiceDeskDataRestore
  with EnabledKudosMigratedTestData {}
