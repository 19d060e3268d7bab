/*
 * Integration test checking that a user removed from the admin and agent groups, and given only
 * the customer role, gets the expected custom portal icon over REST.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.ImageClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.RestSupport

class ImageResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskDataRestore with ABPLicenseEnabledData with ServiceDeskTestMatcher with ImageClient {

  // Declared with ignore, so ScalaTest registers this test but skips running it.
  ignore("External customer can see custom portal icon") {

    // Groups are dropped first so the icon request is not made with admin or agent rights.
    backdoor.usersAndGroups().removeUserFromGroup(EXTERNAL_USER, "jira-administrators")
    backdoor.usersAndGroups().removeUserFromGroup(EXTERNAL_USER, "service-desk-agents")
    backdoor.projectRole().addActors(KudosProjectKey, "Service Desk Customers", null, EXTERNAL_USER)

    rest.as(EXTERNAL_USER, EXTERNAL_USER)

    getPortalIconAsString(KUDOS_ICON_ID) should be(KUDOS_ICON_DATA)
  }
}
