/*
 * Before every JUnit test, restores the sd-test-data.zip data set through the backdoor client that
 * the self type requires.
 */
package it.com.tormevex.servicedesk.data.restore.junit

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

/**
  * Imports the data set which has the Kudos project already enabled.
  */
trait EnabledKudosProjectTestData {
  self: TestKitObjects =>

  import org.junit._

  @Before
  def restoreEmptyTestData(): Unit = {
    backdoor.restoreDataFromResource("sd-test-data.zip")
  }
}
