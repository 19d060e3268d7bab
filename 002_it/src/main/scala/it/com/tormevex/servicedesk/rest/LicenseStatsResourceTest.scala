/*
 * Integration test of the license statistics REST call, run under JUnit: an admin's request
 * reports four licensed agents, while a project-one admin's request is expected to fail with
 * status 403.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.client.LicenseStatsClient
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class LicenseStatsResourceTest extends ServiceDeskFunSuite with RestSupport with LicenseStatsClient with BasicTestSetup with ServiceDeskTestMatcher {

  test("Testing license information") {
    rest as ADMIN
    getLicenseInfo.licensedAgentCount should be(4)
    // The second half repeats the call as the project-one admin.
    rest as ADMIN_FOR_PROJECT_ONE
    getLicenseInfoWithError(403)
  }
}
