/*
 * Restores a JIRA data set once per suite, before any test runs, after wiping the mail queue. The
 * mixing suite must also supply TestKitObjects for the backdoor and a DataSet for the archive name
 * and the license flag. When the data set is licensed, setup blocks until the plugin health check
 * passes.
 */
package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.google.common.base.Supplier
import it.com.tormevex.servicedesk.fixtures.TestKitObjects
import org.scalatest.{BeforeAndAfterAll, Suite}

trait ServiceDeskBeforeAllDataRestore extends BeforeAndAfterAll {
  self: TestKitObjects with Suite with DataSet =>

  val SHOULD_RESTORE_DATA_PROPERTY = "ServiceDeskDataRestoreRule.shouldUseDataRestore"
  var shouldDoDataRestore = true

  def waitForPluginReadyForTesting() {
    val supplier = new Supplier[java.lang.Boolean]() {
      def get(): java.lang.Boolean = {
        return backdoor.healthClient().isPluginStartedOk
      }
    }
    // Polls the health client until it reports a good start, with a 60000 ms timeout. If it never
    // reports a good start, the poller fails with the message.
    Poller.waitUntilTrue("Service Desk Plugin never started up ok.", Conditions.forSupplier(60000, supplier))
  }

  override def beforeAll() = {
    super.beforeAll()

    // make sure there are no emails in the mail queue
    backdoor.mailBackdoorClient().wipeQueue()

    if (shouldRestoreData()) {
      backdoor.restoreDataFromResource(dataSetFileName, null)
      // Unlicensed data sets skip the health wait.
      if (hasValidLicense) waitForPluginReadyForTesting
    }
  }

  private def shouldRestoreData(): Boolean = {
    // With no property set, data is restored. Otherwise Scala's toBoolean parses "true" or "false"
    // case-insensitively, and any other value throws during beforeAll.
    Option(System.getProperty(SHOULD_RESTORE_DATA_PROPERTY)).fold(true) { property =>
      property.toBoolean
    }
  }
}
