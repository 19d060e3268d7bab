/*
 * Before each JUnit test, restores the base service desk data through the TestKitObjects backdoor.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait BaseTestData {
  self: TestKitObjects =>

  @Before
  def restoreEmptyTestData() {
    backdoor.restoreDataFromResource("sd-base-data.zip")
  }
}
