package it.com.tormevex.servicedesk.rest.upgrade

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.client.PluginRecycleClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ModelVersion400Data
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import com.atlassian.servicedesk.webtest.client.customerportal.PortalClient
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import it.com.tormevex.servicedesk.json.models.RequestTypeResponse
import it.com.tormevex.servicedesk.json.models.GroupResponse
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.matchers.ModelMatchers

@RunWith(classOf[JUnitRunner])
class UpgradeTask005Test extends ServiceDeskFunSuite
  with RestSupport
  with RequestTypeClientScala
  with PortalClient
  with ModelMatchers
  with ServiceDeskDataRestore
  with ModelVersion400Data
  with ServiceDeskTestMatcher
  with PluginRecycleClient {
  test("Upgrade task 005") {
    // Websudo is disabled first so the admin-only plugin recycle is not stopped by a
    // re-authentication prompt.
    backdoor.websudo().disable()
    recycleServiceDeskPluginAsAdmin()
    // The portal queries below must wait until the recycled plugin reports ready.
    waitForPluginReadyForTesting()
    rest.asPatricia()
    val groups = getGroupsForPortal("sd").map(_.name)
    groups.toSet should equal(Set("General"))
    // The set comparison alone would pass with duplicate "General" entries, so the length check
    // requires exactly one.
    groups.length should equal(1)

    val requestTypes = getRequestTypes("sd")
    requestTypes(0) should beLikeIgnoreIcon(
      RequestTypeResponse(-1, 1, "help", -1, 1, "Help", "", "", List(GroupResponse(1, "General")), 0))
  }
}
