/*
 * Before every JUnit test, restores sd-grouped-requests.zip through the backdoor client supplied
 * by the self type.
 */
package it.com.tormevex.servicedesk.data.restore.junit

import it.com.tormevex.servicedesk.fixtures.TestKitObjects

/**
  * Imports the data set with grouped requests.
  */
trait RequestGroupsTestData {
  self: TestKitObjects =>

  import org.junit._

  @Before
  def restoreTestData(): Unit = {
    backdoor.restoreDataFromResource("sd-grouped-requests.zip")
  }
}
