/*
 * Before every JUnit test, restores sd-base-data.zip through the backdoor and exposes the SD
 * project and portal keys.
 */
package it.com.tormevex.servicedesk.data.restore.junit

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

/**
  * Imports the base data object which just has SD installed with no projects created
  */
trait BaseTestData {
  self: TestKitObjects =>

  import org.junit._

  val SDKey = "SD"
  val SDPortalKey = "sd"

  @Before
  def restoreEmptyTestData(): Unit = {
    backdoor.restoreDataFromResource("sd-base-data.zip")
  }
}
