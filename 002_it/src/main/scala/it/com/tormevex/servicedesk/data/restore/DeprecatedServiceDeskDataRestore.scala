/*
 * Before each test, this clears the mail queue, restores the mixed-in data set's file through the
 * backdoor, and then, if that set is licensed, waits for the plugin to report startup. The
 * self-type requires TestKitObjects, Suite and DataSet to be mixed in.
 */
package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.google.common.base.Supplier
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.scalatest.{BeforeAndAfterEachTestData, Suite, TestData}

trait DeprecatedServiceDeskDataRestore extends BeforeAndAfterEachTestData {
  self: TestKitObjects with Suite with DataSet =>

  def waitForPluginStartedOk(): Unit = {
    // Polls the health client with a 60000 ms timeout, and fails with the message if it never
    // reports success.
    Poller.waitUntilTrue(
      "Service Desk Plugin never started up ok.",
      Conditions.forSupplier(60000L, new Supplier[java.lang.Boolean] {
        override def get(): java.lang.Boolean = backdoor.healthClient.isPluginStartedOk
      }))
  }

  override def beforeEach(testData: TestData) {
    super.beforeEach(testData)

    backdoor.mailBackdoorClient.wipeQueue()

    backdoor.restoreDataFromResource(dataSetFileName)

    // Unlicensed data sets skip the startup wait.
    if (hasValidLicense) {
      waitForPluginStartedOk()
    }
  }
}
