/*
 * Blocks until the health client reports that the plugin started ok, polling for up to 60 * 1000
 * ms and failing with the given message.
 */
package it.com.tormevex.servicedesk.data.restore

import com.atlassian.pageobjects.elements.query.{Conditions, Poller}
import com.google.common.base.Supplier
import it.com.tormevex.servicedesk.fixtures.TestKitObjects

trait WaitForPluginReady {
  self: TestKitObjects =>

  def waitForPluginReadyForTesting(): Unit = {
    Poller.waitUntilTrue("Service Desk Plugin never started up ok.",
      Conditions.forSupplier(60 * 1000, new Supplier[java.lang.Boolean] {
        override def get(): java.lang.Boolean = {
          backdoor.healthClient().isPluginStartedOk()
        }
      }))
  }
}
