/*
 * Integration test that calls the Service Desk info endpoint through the anonymous client and
 * checks that it returns a version, a valid license, a build date and a change set.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.json.models.ServiceDeskInfoResponse
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport}
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class ServiceDeskInfoResourceTest extends ServiceDeskFunSuite with RestSupport with BasicTestSetup with ServiceDeskTestMatcher {

  test("Service Desk Info resource is reachable") {
    // Called before getSDInfo so the request goes through the client in its anonymous setting.
    serviceDeskInfoClient.asAnonymous()
    val infoResponseEither = serviceDeskInfoClient.getSDInfo
    infoResponseEither.isRight should be(true)
    // The right side is read only after the isRight assertion, so a Left result fails the test at
    // that assertion instead.
    val infoResponse: ServiceDeskInfoResponse = infoResponseEither.right().get()

    infoResponse.getVersion.isEmpty should be(false)
    infoResponse.isLicenseValid should be(true)
    infoResponse.getBuildDate.isEmpty should be(false)
    // The change set is only required to be non-null and may be empty, unlike version and build
    // date.
    infoResponse.getChangeSet should not be null

  }

}
