/*
 * Before each JUnit test, restores the model version 400 data set and then sets the desk key to
 * SD.
 */
package it.com.tormevex.servicedesk.data.restore

import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.junit.Before

trait ModelVersion400Data {
  self: TestKitObjects =>

  private var sdKey: String = _

  @Before
  def restoreEmptyTestData() {
    backdoor.restoreDataFromResource("sd-model-version-400.zip")
    this.sdKey = "SD"
  }
}
