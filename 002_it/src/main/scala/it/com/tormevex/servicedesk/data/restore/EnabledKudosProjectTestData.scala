/*
 * Before each JUnit test, restores the service desk test data zip through the TestKitObjects
 * backdoor.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait EnabledKudosProjectTestData {
  self: TestKitObjects =>

  @Before
  def restoreEmptyTestData() {
    backdoor.restoreDataFromResource("sd-test-data.zip")
  }
}
