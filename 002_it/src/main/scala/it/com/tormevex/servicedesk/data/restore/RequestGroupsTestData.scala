/*
 * Before each JUnit test, restores the grouped requests data set through the TestKitObjects
 * backdoor.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait RequestGroupsTestData {
  self: TestKitObjects =>

  @Before
  def restoreTestData() {
    backdoor.restoreDataFromResource("sd-grouped-requests.zip")
  }
}
