/*
 * Checks, as an admin with websudo switched off, that trying to disable each listed module of the
 * service desk plugin is rejected with HTTP 500. Afterwards the plugin is recycled and awaited,
 * even when a check fails, so later tests start from a ready plugin.
 */
package it.com.tormevex.servicedesk.rest

import com.sun.jersey.api.client.UniformInterfaceException
import javax.ws.rs.core.Response
import it.com.tormevex.servicedesk.client.PluginClient
import org.junit.Assert._
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.client.PluginRecycleClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}

@RunWith(classOf[JUnitRunner])
class InvariantModulesTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with PluginClient with ServiceDeskTestMatcher with PluginRecycleClient {
  val PLUGIN_SHORT_KEY = "com.atlassian.servicedesk"

  // Modules of the plugin that must refuse to be disabled
  val invariantModules = List(
    "com.atlassian.servicedesk.collaborator.access",
    "external-customer-lockout-filter",
    "sd-abp-auth"
  )

  /**
   * Runs from the finally block, so any module that did get disabled is restored before the next
   * test.
   */
  private def recyclePlugin(): Unit = {
    recycleServiceDeskPlugin()
    waitForPluginReadyForTesting()
  }

  /**
   * Passes only when disableModule throws UniformInterfaceException with status 500; a call that
   * succeeds, or any other exception, fails the test.
   */
  private def testCantDisableModule(moduleKey: String): Unit = {
    rest.asAdmin()

    try {
      disableModule(PLUGIN_SHORT_KEY, moduleKey)
      fail
    } catch {
      case e: UniformInterfaceException =>
        assertEquals(s"Incorrect server response for $moduleKey", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode, e.getResponse.getStatus)
      case _: Throwable => fail
    }
  }

  test("Cannot disable invariant modules") {
    try {
      // Websudo is disabled first so the admin REST calls need no re-authentication.
      backdoor.websudo().disable()

      invariantModules.foreach{moduleKey: String =>
        testCantDisableModule(moduleKey)
      }
    } finally {
      recyclePlugin()
    }
  }
}
