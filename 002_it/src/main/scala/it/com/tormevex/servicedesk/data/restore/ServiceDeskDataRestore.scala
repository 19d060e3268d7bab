/*
 * Does the same setup as the before-all variant but repeats it before every test. Each test
 * therefore starts from a freshly restored data set and an empty mail queue.
 */
package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.google.common.base.Supplier
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.scalatest.{BeforeAndAfterEach, Suite}

trait ServiceDeskDataRestore extends BeforeAndAfterEach {
  self: TestKitObjects with Suite with DataSet =>

  def waitForPluginReadyForTesting() {
    val supplier = new Supplier[java.lang.Boolean]() {
      def get(): java.lang.Boolean = {
        return backdoor.healthClient().isPluginStartedOk
      }
    }
    Poller.waitUntilTrue("Service Desk Plugin never started up ok.", Conditions.forSupplier(60000, supplier))
  }

  override def beforeEach() = {
    super.beforeEach()

    // make sure there are no emails in the mail queue
    backdoor.mailBackdoorClient().wipeQueue()

    // The restore is unconditional here: no system property can skip it, so every test pays the
    // full restore cost.
    backdoor.restoreDataFromResource(dataSetFileName, null)
    if (hasValidLicense) waitForPluginReadyForTesting
  }
}
