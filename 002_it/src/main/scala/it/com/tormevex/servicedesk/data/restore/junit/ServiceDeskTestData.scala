/*
 * Before every JUnit test, restores vp-dev-data.zip and does nothing more, leaving the Kudos
 * project as that data set stores it.
 */
package it.com.tormevex.servicedesk.data.restore.junit

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

/**
  * Imports the base data object for a bare but enabled service desk.
  */
trait ServiceDeskTestData {
  self: TestKitObjects =>

  import org.junit._

  val kudosKey = "KUDOS"

  @Before
  def setupSD(): Unit = {
    restoreVpDevData()

  }

  def restoreVpDevData(): Unit = {
    backdoor.restoreDataFromResource("vp-dev-data.zip")
  }
}
